/*
 * Holds the API version segment that CloudTableClient puts into request URLs.
 */
package com.huawei.cloudtable.hbase.rest.client;

public class CloudTableVersion
{
    public final static String V1_0 = "v1.0";
}
