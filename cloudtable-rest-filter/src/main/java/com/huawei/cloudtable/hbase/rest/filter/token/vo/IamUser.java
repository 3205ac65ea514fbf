package com.huawei.cloudtable.hbase.rest.filter.token.vo;

/**
 * The token's user and the domain it belongs to.
 */
public class IamUser {
    private String id;
    private IamDomain domain;

    public String getId() {
        return id;
    }

    public IamDomain getDomain() {
        return domain;
    }
}
