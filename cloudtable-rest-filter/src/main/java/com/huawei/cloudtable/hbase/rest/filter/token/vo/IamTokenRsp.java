/*
 * Pairs an HTTP status code with the parsed IAM token, as a plain mutable bean that checks neither
 * value.
 */
package com.huawei.cloudtable.hbase.rest.filter.token.vo;

/**
 * 用户请求对应的Token
 */
public class IamTokenRsp {

    private int httpStatusCode;

    private ResolvedIamToken iamToken;

    public int getHttpStatusCode() {
        return httpStatusCode;
    }

    public void setHttpStatusCode(int httpStatusCode) {
        this.httpStatusCode = httpStatusCode;
    }

    public ResolvedIamToken getIamToken() {
        return iamToken;
    }

    public void setIamToken(ResolvedIamToken iamToken) {
        this.iamToken = iamToken;
    }

}
