package com.tencent.cos.xml.listener;

/**
 * Stand-in for the COS SDK's progress listener: bytes sent so far and the total.
 */
public interface CosXmlProgressListener {
    void onProgress(long complete, long target);
}
