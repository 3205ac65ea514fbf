package com.huawei.cloudtable.hbase.rest.filter.token.utils;

import java.util.Map;

/**
 * What an HTTP call answered: status and body.
 */
public class RestResponse {
    private int httpStatusCode;
    private String body;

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

    /** The headers are not kept: nothing reads them. */
    public void setHeads(Map<String, String> heads) {
    }
}
