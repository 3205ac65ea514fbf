/*
 * Resolves an encrypted IAM token through PKI into an IamTokenRsp and checks it against the
 * request's project. A caller first screens the raw string with verifyTokenFormat, resolves it
 * with resolveTokenByIam, then passes the result to verifyTokenDetails, which returns null on
 * success or an ErrorCode. The static flag and preset response are shared by all callers.
 */
package com.huawei.cloudtable.hbase.rest.filter.token.utils;

import com.google.gson.Gson;
import com.huawei.cloudtable.hbase.rest.filter.token.consts.CloudTableConfig;
import com.huawei.cloudtable.hbase.rest.filter.token.enums.ErrorCode;
import com.huawei.cloudtable.hbase.rest.filter.token.enums.IamProxyReturnCode;
import com.huawei.cloudtable.hbase.rest.filter.token.exceptions.CloudTableException;
import com.huawei.cloudtable.hbase.rest.filter.token.utils.pki.PkiClient;
import com.huawei.cloudtable.hbase.rest.filter.token.vo.IamTokenRsp;
import com.huawei.cloudtable.hbase.rest.filter.token.vo.ResolvedIamToken;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

public class IamTokenValidate {

    private static final Logger logger = Logger.getLogger(IamTokenValidate.class);
    private static IamTokenRsp iamTokenRsp = null;
    // token的最大长度限制为10kb
    private static final int MAX_TOKEN = 10 * 1024;
    /**
     * 为true时直接返回预设的iamTokenRsp
     */
    private static boolean flag = false;

    /**
     * Once flag is true, resolveTokenByIam returns the given response for every token whose PKI
     * check yields text, instead of parsing that text.
     */
    public static void setFlag(boolean flag, IamTokenRsp iamTokenRsp) {
        IamTokenValidate.iamTokenRsp = iamTokenRsp;
        IamTokenValidate.flag = flag;
    }

    /**
     * 利用iam的证书解析token，返回token的详细信息
     *
     * @param encryptToken
     * @return
     * @throws CloudTableException
     */
    public static IamTokenRsp resolveTokenByIam(String encryptToken) throws CloudTableException {
        logger.debug("begin decryptToken ......");
        IamTokenRsp iamTokenRsp = new IamTokenRsp();
        String tokenInfo = PkiClient.checkPKIToken(encryptToken, "");
        // Empty PKI output is reported as status 500 on a response with no token, which
        // verifyTokenDetails then treats as INVALID_TOKEN.
        if (StringUtils.isEmpty(tokenInfo)) {
            logger.error("tokenInfo is empty, failed to resolve token.");
            iamTokenRsp.setHttpStatusCode(IamProxyReturnCode.INTERNEL_FAILURE);
            return iamTokenRsp;
        }
        if (!flag) {
            ResolvedIamToken iamToken = new Gson().fromJson(tokenInfo, ResolvedIamToken.class);
            iamTokenRsp.setHttpStatusCode(IamProxyReturnCode.RESOLVED_OK);
            iamTokenRsp.setIamToken(iamToken);
            return iamTokenRsp;
        }
        return IamTokenValidate.iamTokenRsp;
    }

    public static boolean verifyTokenFormat(String encryptToken) {
        // A null or empty token, or one longer than 10,240 characters, is rejected; a token of
        // exactly 10,240 characters passes.
        return !(StringUtils.isEmpty(encryptToken) || encryptToken.length() > MAX_TOKEN);
    }

    public static ErrorCode verifyTokenDetails(IamTokenRsp iamTokenRsp, String projectId) {
        if (null == iamTokenRsp) {
            return ErrorCode.INVALID_TOKEN;
        }
        // 验证Token合法性
        IamRspVerifier verifier = new IamRspVerifier(iamTokenRsp);
        if (verifier.illegal()) {
            return ErrorCode.INVALID_TOKEN;
        }
        // This chain cannot hit null, because illegal() has already confirmed that the token,
        // project and project id are present.
        String projectIdInIam = iamTokenRsp.getIamToken().getToken().getProject().getId();
        // The project id must be non-empty and must equal both the requested id and the configured
        // CloudTableConfig.projectId.
        if (StringUtils.isEmpty(projectId) || !projectId.equals(projectIdInIam) || !CloudTableConfig.projectId.equals(projectIdInIam)) {
            return ErrorCode.PROJECT_ID_NOT_MATCH_TOKEN;
        }
        // 验证Token的角色是否有权限
        if (verifier.isRoleCannotAccess()) {
            return ErrorCode.ACCOUNT_HAS_NO_PRIV;
        }
        return null;
    }
}
