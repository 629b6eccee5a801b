/*
 * Holds only the region and the HTTPS flag, unlike the SDK's config, which has further settings.
 */
package com.tencent.cos.xml;

/**
 * Stand-in for the COS SDK's service configuration: the region and whether HTTPS is used.
 */
public final class CosXmlServiceConfig {
    public final String region;
    public final boolean https;

    public CosXmlServiceConfig(Builder builder) {
        this.region = builder.region;
        this.https = builder.https;
    }

    public static final class Builder {
        public String region = "";
        public boolean https;

        public Builder setRegion(String region) {
            this.region = region;
            return this;
        }

        public Builder isHttps(boolean https) {
            this.https = https;
            return this;
        }

        public CosXmlServiceConfig builder() {
            return new CosXmlServiceConfig(this);
        }
    }
}
