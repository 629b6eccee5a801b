package com.tencent.cos.xml.model;

/**
 * Stand-in for the COS SDK's request: the object a task writes.
 */
public class CosXmlRequest {
    public final String bucket;
    public final String cosPath;

    public CosXmlRequest(String bucket, String cosPath) {
        this.bucket = bucket;
        this.cosPath = cosPath;
    }
}
