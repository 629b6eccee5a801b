package com.tencent.qcloud.core.auth;

/**
 * Stand-in for the QCloud SDK's type of credentials that carry a validity period.
 */
public interface QCloudLifecycleCredentials {
}
