package com.huawei.cloudtable.hbase.rest.filter.token.utils;

import java.util.Map;

/**
 * What an HTTP call answered: status, body and headers.
 */
public class RestResponse {
    private int httpStatusCode;
    private String body;
    private Map<String, String> heads;

    public int getHttpStatusCode() {
        return httpStatusCode;
    }

    public void setHttpStatusCode(int httpStatusCode) {
        this.httpStatusCode = httpStatusCode;
    }

    public String getBody() {
        return body;
    }

    public void setBody(String body) {
        this.body = body;
    }

    public Map<String, String> getHeads() {
        return heads;
    }

    public void setHeads(Map<String, String> heads) {
        this.heads = heads;
    }
}
