package com.huawei.cloudtable.hbase.rest.filter.token.vo;

/**
 * A role's name, as the IAM token carries it.
 */
public class IamRole {
    private String name;

    public String getName() {
        return name;
    }
}
