package com.tencent.qcloud.core.auth;

import com.tencent.qcloud.core.common.QCloudClientException;

/**
 * Stand-in for the QCloud SDK's credential provider: the COS stand-in asks it for credentials
 * before every upload, and an upload fails with the provider's refusal.
 */
public interface QCloudCredentialProvider {
    QCloudLifecycleCredentials getCredentials() throws QCloudClientException;
}
