/*
 * Servlet filter that checks REST request credentials before the request reaches the rest of the
 * chain. init loads the shared static settings from CloudTableConfig and creates the validators.
 * doFilter skips all checks when the IAM switch is off and otherwise calls checkToken, which picks
 * AK/SK or token validation from the configured mode and the request headers. A null ErrorCode
 * from a validator means success and lets the request through. Any other code ends the request
 * with that code's status and a JSON error body.
 */
package com.huawei.cloudtable.hbase.rest.filter;

import com.google.gson.JsonObject;
import com.huawei.cloudtable.hbase.rest.filter.token.consts.CloudTableConfig;
import com.huawei.cloudtable.hbase.rest.filter.token.enums.ErrorCode;
import com.huawei.cloudtable.hbase.rest.filter.token.utils.AkSkValidatorImpl;
import com.huawei.cloudtable.hbase.rest.filter.token.utils.ITokenvalidator;
import com.huawei.cloudtable.hbase.rest.filter.token.utils.TokenValidatorImpl;

import java.io.IOException;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.hadoop.hbase.rest.RestAclUtil;
import org.apache.hadoop.hbase.security.token.AKSKRequestInfo;

/**
 * rest token验证filter
 *
 */
public class RestTokenFilter extends CloudTableConfig implements Filter
{

    private static final Log logger = LogFactory.getLog(RestTokenFilter.class);

    /**
     * These header names match the ones CloudTableClient.execute sets. X-Auth-Token carries either
     * a plain token or the password derived from AK/SK.
     */
    private static final String TOKEN_HEADER = "X-Auth-Token";

    private static final String PROJECT_ID_HEADER = "X-Auth-ProjectId";

    private static final String AK_HEADER = "X-Auth-AK";

    private static final String USER_HEADER = "X-Auth-User";

    private static final String SECURITY_TOKEN_HEADER = "X-Security-Token";

    /**
     * token合法性的认证接口
     */
    private ITokenvalidator tokenValidator;

    /**
     * aksk 认证接口
     */
    private ITokenvalidator akskTokenValidator;

    /**
     * initConfig can throw, for example on an empty endpoint setting or a missing project id file,
     * and this fails filter initialization. akskTokenValidator is created only in digest mode,
     * which is the only mode in which checkToken uses it.
     */
    @Override
    public void init(FilterConfig filterConfig) throws ServletException
    {
        //初始化配置
        initConfig();

        logger.debug("RestTokenFilter, Will use IAM to validate user...");
        //aksk认证初始化
        if (isAkskAuth())
        {
            akskTokenValidator = new AkSkValidatorImpl();
        }
        tokenValidator = new TokenValidatorImpl();
    }

    @Override
    public void doFilter(ServletRequest request, ServletResponse response,
            FilterChain chain) throws IOException, ServletException
    {
        // With the switch off (cloudtable.rest.iam, read by init), every request goes down the
        // chain with no token check.
        if (!CloudTableConfig.IAM_SWITCH)
        {
            logger.info("Cloudtable Iam switch is off !");
            chain.doFilter(request, response);
            return;
        }
        // The casts assume an HTTP servlet container; any other request type fails with
        // ClassCastException.
        HttpServletRequest httpServletRequest = (HttpServletRequest) request;
        HttpServletResponse httpServletResponse = (HttpServletResponse) response;

        checkToken(httpServletRequest, httpServletResponse, chain);
    }

    private boolean isAkskAuth()
    {
        // True only when the configured mode is "digest"; every other setting means token mode. The
        // mode stays unset (null) when the IAM switch is off.
        return SECURITY_AUTHENTICATION_AKSK.equals(CloudTableConfig.AUTHENTICATION);
    }

    /**
     * AK/SK validation runs only in digest mode and only when both the AK and user headers are
     * non-empty. Otherwise, even in digest mode, the token header is checked as a plain token.
     */
    private void checkToken(HttpServletRequest request, HttpServletResponse response, FilterChain chain)
            throws IOException, ServletException
    {
        String encryptToken = request.getHeader(TOKEN_HEADER);
        String projectId = request.getHeader(PROJECT_ID_HEADER);
        String ak = request.getHeader(AK_HEADER);
        String user = request.getHeader(USER_HEADER);
        String securityToken = request.getHeader(SECURITY_TOKEN_HEADER);
        ErrorCode code = null;

        boolean isAkskAuth = isAkskAuth();
        logger.info("Start validate token,user:" + user + ",ak:" + ak + ",projectId:" + projectId + ",isAkskAuth:"
                + isAkskAuth);
        //aksk认证
        if (isAkskAuth
                && StringUtils.isNotEmpty(ak)
                && StringUtils.isNotEmpty(user))
        {
            logger.debug("enter validateAkSk");
            AKSKRequestInfo akskRequestInfo = new AKSKRequestInfo(ak, user);
            // The security token is attached only when it is non-empty, so an empty header is
            // treated like no header.
            if (StringUtils.isNotEmpty(securityToken))
            {
                logger.info("set securityToken for temp ak sk.");
                akskRequestInfo.setSecurityToken(securityToken);
            }
            code = akskTokenValidator.validateAkSk(encryptToken,
                    projectId, akskRequestInfo);

            if (null == code)
            {
                //只有认证通过的才进行ACL的设置
                RestAclUtil.checkAcl(request, user);
            }
        }
        else
        {
            logger.debug("enter validateToken");
            code = tokenValidator.validateToken(encryptToken, projectId);
        }

        // On failure the chain is not continued, and the response carries the code's HTTP status.
        if (null != code)
        {
            logger.error("return code:" + code);
            setResponse(response, code);
            return;
        }
        logger.debug("Token validting success,  Do next filter...");
        chain.doFilter(request, response);
    }

    /**
     * The body is a one-field JSON object whose error value is code.toString(). The writer is
     * neither flushed nor closed here.
     */
    private void setResponse(HttpServletResponse response, ErrorCode code)
            throws IOException
    {
        response.setStatus(code.getStatusCode());
        JsonObject jsonObject = new JsonObject();
        jsonObject.addProperty("error", code.toString());
        response.getWriter().write(jsonObject.toString());
    }

    /**
     * Releases both validators; init must run again before the filter can check tokens.
     */
    @Override
    public void destroy()
    {
        this.tokenValidator = null;
        this.akskTokenValidator = null;
    }
}
