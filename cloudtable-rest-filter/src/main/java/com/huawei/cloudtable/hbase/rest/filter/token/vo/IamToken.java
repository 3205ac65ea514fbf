package com.huawei.cloudtable.hbase.rest.filter.token.vo;

import java.util.List;

/**
 * The body of an IAM token: when it expires, its project, its user and the user's roles.
 */
public class IamToken {
    private String expires_at;
    private IamProject project;
    private IamUser user;
    private List<IamRole> roles;

    public String getExpires_at() {
        return expires_at;
    }

    public IamProject getProject() {
        return project;
    }

    public IamUser getUser() {
        return user;
    }

    public List<IamRole> getRoles() {
        return roles;
    }
}
