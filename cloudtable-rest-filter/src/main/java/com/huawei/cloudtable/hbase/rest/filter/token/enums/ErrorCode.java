package com.huawei.cloudtable.hbase.rest.filter.token.enums;

/**
 * Why a request was refused, with the HTTP status that RestTokenFilter answers.
 */
public enum ErrorCode {
    INVALID_TOKEN(401),
    AK_NOT_NOTFOUND(401),
    PROJECT_ID_NOT_MATCH_TOKEN(403),
    ACCOUNT_HAS_NO_PRIV(403),
    ACCOUNT_ADMIN_PRIV_NOT_COMPLETE(403),
    INTERNAL_ERROR(500);

    private final int statusCode;

    ErrorCode(int statusCode) {
        this.statusCode = statusCode;
    }

    public int getStatusCode() {
        return statusCode;
    }
}
