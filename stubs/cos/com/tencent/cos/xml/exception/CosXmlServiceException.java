package com.tencent.cos.xml.exception;

/**
 * Stand-in for the COS SDK's failure answered by the service, with its HTTP status and COS error
 * code.
 */
public class CosXmlServiceException extends Exception {
    public final int statusCode;
    public final String errorCode;
    public final String errorMessage;

    public CosXmlServiceException(int statusCode, String errorCode, String errorMessage) {
        super(errorMessage + " (Status Code: " + statusCode + "; Error Code: " + errorCode + ")");
        this.statusCode = statusCode;
        this.errorCode = errorCode;
        this.errorMessage = errorMessage;
    }

    public int getStatusCode() {
        return statusCode;
    }

    public String getErrorCode() {
        return errorCode;
    }

    public String getErrorMessage() {
        return errorMessage;
    }
}
