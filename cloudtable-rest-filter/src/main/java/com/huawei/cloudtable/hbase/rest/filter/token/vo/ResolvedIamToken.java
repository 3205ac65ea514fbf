/*
 * Target type when PkiClient parses the decoded token JSON; holds its token object.
 */
package com.huawei.cloudtable.hbase.rest.filter.token.vo;

/**
 * IAM签发的TOKEN解析得到的对象定义
 */
public class ResolvedIamToken {

    private IamToken token;

    public IamToken getToken() {
        return token;
    }

    public void setToken(IamToken token) {
        this.token = token;
    }

}
