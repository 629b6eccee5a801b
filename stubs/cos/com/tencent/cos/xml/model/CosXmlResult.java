package com.tencent.cos.xml.model;

/**
 * Stand-in for the COS SDK's result: where the stored object can be read.
 */
public class CosXmlResult {
    public String accessUrl;
}
