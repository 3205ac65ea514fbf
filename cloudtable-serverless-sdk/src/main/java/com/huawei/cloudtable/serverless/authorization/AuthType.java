package com.huawei.cloudtable.serverless.authorization;

/**
 * How a request is authenticated: an AK/SK signature, or a token.
 */
public enum AuthType {
    AKSK,
    TOKEN
}
