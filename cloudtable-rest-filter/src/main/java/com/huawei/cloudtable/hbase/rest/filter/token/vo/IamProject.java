package com.huawei.cloudtable.hbase.rest.filter.token.vo;

/**
 * An id and a name, as the IAM token carries them.
 */
public class IamProject {
    private String id;
    private String name;

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }
}
