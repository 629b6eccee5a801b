package com.tencent.cos.xml;

import android.content.Context;

import com.tencent.qcloud.core.auth.QCloudCredentialProvider;

import java.io.File;

/**
 * Stand-in for the COS SDK's service client. COS itself can't be reached here: a bucket is the
 * folder files/cos/&lt;bucket&gt; of the app, which exists once the bucket has been created.
 */
public final class CosXmlService {
    public final Context context;
    public final CosXmlServiceConfig config;
    public final QCloudCredentialProvider credentialProvider;

    public CosXmlService(Context context, CosXmlServiceConfig config, QCloudCredentialProvider credentialProvider) {
        this.context = context;
        this.config = config;
        this.credentialProvider = credentialProvider;
    }

    /**
     * Region is ignored here; COS locates a bucket by name and region.
     */
    public File bucketDir(String bucket) {
        return new File(context.getFilesDir(), "cos/" + bucket);
    }
}
