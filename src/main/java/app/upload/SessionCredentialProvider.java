/*
 * Gives the COS SDK the fixed STS session credentials captured by CosUploadManager.initialize, and
 * refuses them once they are close to expiry. The margin comes from the manager's credentialMargin
 * field.
 */
package app.upload;

import com.tencent.qcloud.core.auth.BasicLifecycleCredentialProvider;
import com.tencent.qcloud.core.auth.QCloudLifecycleCredentials;
import com.tencent.qcloud.core.auth.SessionQCloudCredentials;
import com.tencent.qcloud.core.common.QCloudClientException;

// 凭证提供者实现
public final class SessionCredentialProvider extends BasicLifecycleCredentialProvider {
    /**
     * Expiry in seconds since the epoch, compared against the current time in seconds.
     */
    public final long expireTime;
    public final CosUploadManager manager;

    public final String secretId;
    public final String secretKey;
    public final String sessionToken;

    public SessionCredentialProvider(
        long expireTime,
        CosUploadManager manager,
        String secretId,
        String secretKey,
        String sessionToken
    ) {
        this.expireTime = expireTime;
        this.manager = manager;
        this.secretId = secretId;
        this.secretKey = secretKey;
        this.sessionToken = sessionToken;
    }

    @Override
    public QCloudLifecycleCredentials fetchNewCredentials() throws QCloudClientException {
        // With a 300 s margin and expireTime 10000, a current time of 9800 fails 10000 > 10100, so
        // the provider throws instead of returning credentials.
        long currentTime = System.currentTimeMillis() / 1000;
        if (expireTime > currentTime + manager.credentialMargin) {
            return new SessionQCloudCredentials(secretId, secretKey, sessionToken, currentTime, expireTime);
        }
        throw new QCloudClientException("COS temporary credentials expired or expiring soon");
    }
}
