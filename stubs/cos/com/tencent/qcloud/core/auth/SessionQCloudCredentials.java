/*
 * Only stores the values, unlike the SDK class, which also answers isValid and gives a signing
 * key.
 */
package com.tencent.qcloud.core.auth;

/**
 * Stand-in for the QCloud SDK's STS temporary credentials (times in seconds).
 */
public final class SessionQCloudCredentials implements QCloudLifecycleCredentials {
    public final String secretId;
    public final String secretKey;
    public final String token;
    public final long beginTime;
    public final long expiredTime;

    public SessionQCloudCredentials(String secretId, String secretKey, String token, long beginTime, long expiredTime) {
        this.secretId = secretId;
        this.secretKey = secretKey;
        this.token = token;
        this.beginTime = beginTime;
        this.expiredTime = expiredTime;
    }
}
