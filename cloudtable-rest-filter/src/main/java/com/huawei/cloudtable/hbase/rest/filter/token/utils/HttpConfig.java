package com.huawei.cloudtable.hbase.rest.filter.token.utils;

/**
 * Settings of the HTTP client that RestClient builds for its calls to IAM.
 */
public class HttpConfig {
    private boolean trustServer = false;
    private int connectTimeout = 10000;
    private int connectionRequestTimeout = 10000;
    private int socketTimeout = 30000;
    private int maxConnections = 20;

    /**
     * Times in milliseconds; an HTTPS server must be trusted through the CA store.
     */
    public static HttpConfig HttpDefaultConfig() {
        return new HttpConfig();
    }

    public boolean isTrustServer() {
        return trustServer;
    }

    public int getConnectTimeout() {
        return connectTimeout;
    }

    public int getConnectionRequestTimeout() {
        return connectionRequestTimeout;
    }

    public int getSocketTimeout() {
        return socketTimeout;
    }

    public int getMaxConnections() {
        return maxConnections;
    }
}
