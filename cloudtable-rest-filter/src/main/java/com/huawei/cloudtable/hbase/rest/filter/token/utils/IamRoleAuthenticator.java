/*
 * Sorts an IAM token's role names into access categories. Callers first collapse the roles into a
 * set of names with getRoleSet, then ask predicates such as isOpService, isServiceAdmin or
 * isGuest, or call resonOfUnaccessible for an error code. IamRspVerifier combines these to decide
 * whether a token may access the service. The op_service role overrides the restricted and
 * suspended checks.
 */
package com.huawei.cloudtable.hbase.rest.filter.token.utils;

import com.huawei.cloudtable.hbase.rest.filter.token.enums.ErrorCode;
import com.huawei.cloudtable.hbase.rest.filter.token.vo.IamRole;
import com.huawei.cloudtable.hbase.rest.filter.token.vo.IamTokenRsp;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class IamRoleAuthenticator {

    private static final String TE_ADMIN = "te_admin";

    private static final String OP_SERVICE = "op_service";

    private static final String READ_ONLY = "readonly";

    private static final String SERVER_ADMIN = "server_adm";

    private static final String OP_RESTRICTED = "op_restricted";

    private static final String OP_SUSPENDED = "op_suspended";

    private static final String OP_GATED_DWS = "op_gated_dws";

    /**
     * Admin role names; holding one of these together with server_adm and readonly makes a set
     * count as service admin.
     */
    private static final List<String> ADMIN_ROLE_LIST = new ArrayList<>();

    public static Set<String> getRoleSet(IamTokenRsp rsp) {
        // This guards the whole chain down to the role list, so a missing part gives an empty set
        // instead of a NullPointerException.
        if (isIamTokenRspNull(rsp)) {
            return new HashSet<>();
        } else {
            return IamRoleAuthenticator.getRoleSet(rsp.getIamToken().getToken().getRoles());
        }
    }

    /**
     * Duplicate role names collapse into one entry. The list must not be null, which the
     * IamTokenRsp overload ensures.
     */
    public static Set<String> getRoleSet(List<IamRole> roles) {
        Set<String> res = new HashSet<>();
        for(IamRole role: roles) {
            res.add(role.getName());
        }
        return res;
    }

    public static boolean isGuest(Set<String> roleSet) {
        if(roleSet.contains(READ_ONLY)) {
            return true;
        }
        return false;
    }

    public static boolean isGuestOnly(Set<String> roleSet) {
        // For example, {readonly} is guest-only, while {readonly, op_service} is not.
        if(roleSet.contains(READ_ONLY) && !isServiceAdmin(roleSet) && !isOpService(roleSet)) {
            return true;
        }
        return false;
    }

    private static boolean ifContainsAdminRole(Set<String> roleSet) {
        for(String adminRole: ADMIN_ROLE_LIST) {
            if(roleSet.contains(adminRole)) {
                return true;
            }
        }
        return false;
    }

    public static boolean isServiceAdmin(Set<String> roleSet) {
        // te_admin alone is enough; otherwise an admin role, server_adm and readonly are all
        // needed.
        if(roleSet.contains(TE_ADMIN)) {
            return true;
        }
        if(ifContainsAdminRole(roleSet) && roleSet.contains(SERVER_ADMIN) && roleSet.contains(READ_ONLY)) {
            return true;
        }
        return false;
    }

    public static boolean isOpService(Set<String> roleSet) {
        if(roleSet.contains(OP_SERVICE)) {
            return true;
        }
        return false;
    }

    public static boolean isIamTokenRspNull(IamTokenRsp rsp) {
        if(rsp == null || rsp.getIamToken() == null || rsp.getIamToken().getToken() == null || rsp.getIamToken().getToken().getRoles() == null) {
            return true;
        }
        return false;
    }

    public static boolean isRestricted(Set<String> roleSet) {
        return roleSet.contains(OP_RESTRICTED) && !isOpService(roleSet);
    }

    public static boolean isSuspended(Set<String> roleSet) {
        return roleSet.contains(OP_SUSPENDED) && !isOpService(roleSet);
    }

    public static ErrorCode resonOfUnaccessible(Set<String> roleSet) {
        // ACCOUNT_ADMIN_PRIV_NOT_COMPLETE is returned only for a set without op_service that holds
        // an admin role but lacks server_adm or readonly; every other case gives
        // ACCOUNT_HAS_NO_PRIV.
        if(!isOpService(roleSet)) {
            if(ifContainsAdminRole(roleSet)) {
                if(roleSet.contains(SERVER_ADMIN) && roleSet.contains(READ_ONLY)) {
                    return ErrorCode.ACCOUNT_HAS_NO_PRIV;
                } else {
                    return ErrorCode.ACCOUNT_ADMIN_PRIV_NOT_COMPLETE;
                }
            }
        }
        return ErrorCode.ACCOUNT_HAS_NO_PRIV;
    }

    public static boolean isOpGatedDws(Set<String> roleSet) {
        return roleSet.contains(OP_GATED_DWS);
    }
}
