/*
 * Checks a resolved IAM token response on two counts: illegal() reports whether required identity
 * fields are missing, and isRoleCannotAccess() reports whether the role set grants no access.
 * Callers run illegal() first, because a legal response guarantees that the token, project, user
 * and domain are present. Role decisions are delegated to IamRoleAuthenticator.
 */
package com.huawei.cloudtable.hbase.rest.filter.token.utils;

import com.huawei.cloudtable.hbase.rest.filter.token.enums.ErrorCode;
import com.huawei.cloudtable.hbase.rest.filter.token.vo.IamDomain;
import com.huawei.cloudtable.hbase.rest.filter.token.vo.IamProject;
import com.huawei.cloudtable.hbase.rest.filter.token.vo.IamToken;
import com.huawei.cloudtable.hbase.rest.filter.token.vo.IamTokenRsp;
import com.huawei.cloudtable.hbase.rest.filter.token.vo.ResolvedIamToken;

import java.util.Set;

/**
 * 符合所定义非法的情况，返回true
 *
 */
public class IamRspVerifier implements IVerifiable {
    private IamTokenRsp data;

    public IamRspVerifier(IamTokenRsp data) {
        this.data = data;
    }

    @Override
    public boolean illegal() {
        return verifyResolvedToken(data);
    }

    @Override
    public boolean isRoleCannotAccess() {
        return isRoleCannotAccess(data);
    }

    public ErrorCode reasonOfUnaccessible() {
        // Gives ACCOUNT_HAS_NO_PRIV for a response whose roles are missing, because getRoleSet
        // returns an empty set in that case.
        Set<String> roleSet = IamRoleAuthenticator.getRoleSet(data);
        return IamRoleAuthenticator.resonOfUnaccessible(roleSet);
    }

    /**
     * token不合法（返回false表示合法）
     *
     *
     * @return boolean true:token不合法 false:token合法
     */
    private boolean verifyResolvedToken(IamTokenRsp rsp) {
        // Walks the response, token and project, then the user and domain. Any null link, or a
        // null project id, project name, user id, domain id or domain name, makes the token
        // illegal. Roles are not checked here.
        if(rsp == null) {
            return true;
        }

        ResolvedIamToken tokenRsp = rsp.getIamToken();
        if(tokenRsp == null) {
            return true;
        }

        IamToken iamToken = tokenRsp.getToken();
        if(iamToken == null) {
            return true;
        }

        IamProject iamProject = iamToken.getProject();
        if (iamProject == null || iamProject.getId() == null || iamProject.getName() == null) {
            return true;
        } else {
            return isUserHasNullProp(rsp.getIamToken().getToken());
        }
    }

    private boolean isUserHasNullProp(IamToken token) {
        if (token.getUser() == null) {
            return true;
        } else if (token.getUser().getId() == null) {
            return true;
        } else {
            return isDomainHasNullProp(token.getUser().getDomain());
        }
    }

    private boolean isDomainHasNullProp(IamDomain domain) {
        if (domain == null) {
            return true;
        } else if (domain.getId() == null || domain.getName() == null) {
            return true;
        } else {
            return false;
        }
    }

    private boolean isRoleCannotAccess(IamTokenRsp rsp) {
        // A token with no role list cannot access anything.
        if(IamRoleAuthenticator.isIamTokenRspNull(rsp)) {
            return true;
        }
        // Any one of op_service, service admin or readonly grants access; a set that matches none
        // of them, including an empty set, is refused.
        Set<String> roleSet = IamRoleAuthenticator.getRoleSet(rsp);
        // op
        if(IamRoleAuthenticator.isOpService(roleSet)) {
            // cloud-data service can access
            return false;
        }
        // admin
        if(IamRoleAuthenticator.isServiceAdmin(roleSet)) {
            // need not to limit the autority
            return false;
        }
        // guest
        if(IamRoleAuthenticator.isGuest(roleSet)) {
            return false;
        }
        return true;
    }
}
