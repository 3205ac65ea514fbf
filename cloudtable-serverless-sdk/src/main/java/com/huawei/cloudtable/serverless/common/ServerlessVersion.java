/*
 * Holds the API version segment that ServerlessClient inserts after the host.
 */
package com.huawei.cloudtable.serverless.common;

public class ServerlessVersion {
    public final static String V1 = "v1";
}
