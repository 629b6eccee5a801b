package com.tencent.qcloud.core.common;

/**
 * Stand-in for the Tencent Cloud (QCloud) SDK's client-side failure: one raised on this device,
 * such as a credential provider refusing to sign.
 */
public class QCloudClientException extends Exception {
    public QCloudClientException(String message) {
        super(message);
    }
}
