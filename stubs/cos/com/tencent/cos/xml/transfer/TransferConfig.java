/*
 * Holds only the two upload thresholds, unlike the SDK's TransferConfig, which also has settings
 * such as those for copying.
 */
package com.tencent.cos.xml.transfer;

/**
 * Stand-in for the COS SDK's transfer settings: files of divisionForUpload bytes or more go in
 * parts of sliceSizeForUpload bytes.
 */
public final class TransferConfig {
    public final long divisionForUpload;
    public final long sliceSizeForUpload;

    public TransferConfig(Builder builder) {
        this.divisionForUpload = builder.divisionForUpload;
        this.sliceSizeForUpload = builder.sliceSizeForUpload;
    }

    public static final class Builder {
        public long divisionForUpload = 2 * 1024 * 1024;
        public long sliceSizeForUpload = 1024 * 1024;

        public Builder setDivisionForUpload(long divisionForUpload) {
            this.divisionForUpload = divisionForUpload;
            return this;
        }

        public Builder setSliceSizeForUpload(long sliceSizeForUpload) {
            this.sliceSizeForUpload = sliceSizeForUpload;
            return this;
        }

        public TransferConfig build() {
            return new TransferConfig(this);
        }
    }
}
