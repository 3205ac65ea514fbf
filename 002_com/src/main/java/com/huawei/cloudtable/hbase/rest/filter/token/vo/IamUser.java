package com.huawei.cloudtable.hbase.rest.filter.token.vo;

/**
 * The token's user and the domain it belongs to.
 */
public class IamUser {
    private String id;
    private String name;
    private IamDomain domain;

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public IamDomain getDomain() {
        return domain;
    }
}
