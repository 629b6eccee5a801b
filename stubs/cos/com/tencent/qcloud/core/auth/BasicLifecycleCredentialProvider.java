package com.tencent.qcloud.core.auth;

import com.tencent.qcloud.core.common.QCloudClientException;

/**
 * Stand-in for the QCloud SDK's provider base class. It keeps no cache, so the subclass decides
 * afresh for every upload whether its credentials may still be used.
 */
public abstract class BasicLifecycleCredentialProvider implements QCloudCredentialProvider {
    @Override
    public QCloudLifecycleCredentials getCredentials() throws QCloudClientException {
        return fetchNewCredentials();
    }

    public abstract QCloudLifecycleCredentials fetchNewCredentials() throws QCloudClientException;
}
