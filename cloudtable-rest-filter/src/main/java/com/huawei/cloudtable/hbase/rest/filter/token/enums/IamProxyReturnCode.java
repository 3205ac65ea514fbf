/*
 * Holds the integer status codes placed on a token response; IamTokenValidate sets RESOLVED_OK
 * after a successful parse and INTERNEL_FAILURE when the PKI check returns nothing.
 */
package com.huawei.cloudtable.hbase.rest.filter.token.enums;

public class IamProxyReturnCode {
    /**
     * 正常响应情况
     */
    public static final int RESOLVED_OK = 200;

    /**
     * 吊销列表过期
     */
    public static final int REVOKED_LIST_EXPIRED = 400;

    /**
     * 鉴权失败或该 token 在吊销列表
     */
    public static final int AUTH_FAIL_OR_TOKEN_REVOKED = 401;

    /**
     * 请求输入错误
     */
    public static final int REQUEST_INPUT_ERROR = 402;

    /**
     * token 过期
     */
    public static final int TOKEN_EXPIRED = 404;

    /**
     * 系统内部错误响应
     */
    public static final int INTERNEL_FAILURE = 500;
}
