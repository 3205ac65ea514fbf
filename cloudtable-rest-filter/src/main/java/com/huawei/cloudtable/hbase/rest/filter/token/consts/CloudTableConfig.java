/*
 * Loads the IAM-related settings used by the REST filter into static fields, and provides the
 * AK/SK check and the exception mapping that subclasses use. initConfig first reads the switch,
 * endpoint list, CA setting and authentication mode from an HBase Configuration or from
 * Properties. It then reads the project id, and in digest mode the project name, from files under
 * /var/rds. Because every setting is static, the first complete load serves all instances and
 * later loads are skipped. validateAkSk depends on that state: it compares the request's project
 * with the loaded project id and uses projectName, the super-user list and the saved
 * Configuration.
 */
package com.huawei.cloudtable.hbase.rest.filter.token.consts;

import com.huawei.cloudtable.hbase.rest.filter.token.enums.ErrorCode;
import com.huawei.cloudtable.hbase.rest.filter.token.exceptions.GetSignCertFailedException;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;

import javax.net.ssl.SSLHandshakeException;

import org.apache.commons.lang.StringUtils;
import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.hbase.HBaseConfiguration;
import org.apache.hadoop.hbase.security.UserProviderExtend;
import org.apache.hadoop.hbase.security.common.IAMAuthCommonUtils;
import org.apache.hadoop.hbase.security.token.AKSKRequestInfo;
import org.apache.hadoop.hbase.security.token.AKSKTokenCommonUtil;
import org.apache.hadoop.hbase.security.token.AkSkInfo;
import org.apache.hadoop.hbase.security.token.AuthenticationTokenIdentifier;
import org.apache.hadoop.hbase.security.token.web.AKSKWebTokenCommonUtil;
import org.apache.hadoop.security.token.Token;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 该类的主要作用是读取和cloudtable利用和IAM通讯利用的参数做初始化
 */
public class CloudTableConfig
{

    private final static Logger logger = LoggerFactory.getLogger(CloudTableConfig.class);

    public static final String IP_SEPERATOR = ",";

    public static final String KEY_IAM_ENDPOINT = "cloudtable.rest.iam.endpoint";

    public static final String KEY_IAM_CA_PD = "cloudtable.rest.iam.capd";

    public static final String KEY_IAM = "cloudtable.rest.iam";

    public static final String KEY_SECURITY_AUTHENTICATION = "hbase.security.authentication";

    public static final String SECURITY_AUTHENTICATION_AKSK = "digest";

    public static final String SECURITY_AUTHENTICATION_TOKEN = "token";

    private static final String HBASE_SUPERUSER = "hbase.superuser";

    /**
     * Filled once from files and never reset. validateAkSk compares each request's project against
     * projectId.
     */
    public static String projectId;

    public static String projectName;

    /**
     * Comma-split endpoint list. When it and AUTHENTICATION are both non-null, the configuration
     * counts as loaded.
     */
    public static String[] IAM_ENDPOINT_LIST;

    public static String IAM_CA_PD;

    /**
     * Starts true, so checks stay on until a load reads cloudtable.rest.iam as something other
     * than true.
     */
    public static Boolean IAM_SWITCH = true;

    public static String AUTHENTICATION;

    /**
     * Filled from hbase.superuser either by the Configuration load or lazily by isSuperUser. Once
     * it is non-empty it is never reloaded.
     */
    private static List superUserList = new ArrayList();

    /**
     * Set only by the no-argument initConfigs. validateAkSk caches login tokens only when this is
     * non-null.
     */
    private static Configuration configuration = null;

    /**
     * Settings must load before project info, because the project name is read only when
     * AUTHENTICATION is digest.
     */
    protected void initConfig()
    {
        //init config
        initConfigs();
        //init project info
        initProjectInfo();
    }

    protected void initConfig(Configuration configuration)
    {
        //init config
        initConfigs(configuration);
        //init project info
        initProjectInfo();
    }

    protected void initConfig(Properties properties)
    {
        //init config
        initConfigs(properties);
        //init project info
        initProjectInfo();
    }

    /**
     * Builds an HBase configuration from the classpath resources and keeps it for token caching.
     */
    protected static void initConfigs()
    {
        configuration = HBaseConfiguration.create();
        initConfigs(configuration);
    }

    protected static void initConfigs(Configuration configuration)
    {
        logger.info("initConfigs with configuration enter.");
        // The switch is reread on every call, even after the other settings are loaded.
        IAM_SWITCH = getBoolean(configuration, KEY_IAM, true);
        if (!IAM_SWITCH)
        {
            return;
        }

        // Repeat calls after a full load return here, so a changed endpoint or mode setting is
        // ignored.
        if ((IAM_ENDPOINT_LIST != null) && (AUTHENTICATION != null))
        {
            logger.debug("no need initConfigs");
            return;
        }
        String rawEndPoint = configuration.getTrimmed(KEY_IAM_ENDPOINT);
        if ((null == rawEndPoint) || ("".equals(rawEndPoint)))
        {
            throw new IllegalArgumentException(CloudTableConfig.KEY_IAM_ENDPOINT + " can not be empty!");
        }
        // The pieces are not trimmed: "a, b" gives "a" and " b".
        IAM_ENDPOINT_LIST = rawEndPoint.split(IP_SEPERATOR);
        IAM_CA_PD = configuration.getTrimmed(KEY_IAM_CA_PD);

        String authentication = configuration.getTrimmed(KEY_SECURITY_AUTHENTICATION);
        // The match ignores case, so DIGEST or Digest selects digest mode. An empty, missing or
        // any other value selects token mode.
        if (StringUtils.isEmpty(authentication) || !SECURITY_AUTHENTICATION_AKSK.equalsIgnoreCase(authentication))
        {
            AUTHENTICATION = SECURITY_AUTHENTICATION_TOKEN;
        }
        else
        {
            AUTHENTICATION = SECURITY_AUTHENTICATION_AKSK;

            //获取超级用户
            String superUser = configuration.getTrimmed(HBASE_SUPERUSER);
            if (StringUtils.isNotEmpty(superUser))
            {
                superUserList = Arrays.asList(superUser.split(","));
                logger.info("superUserList:" + superUserList);
            }
        }
        logger.info("AUTHENTICATION:" + AUTHENTICATION);
    }

    /**
     * Works like the Configuration variant, except that it reads through IAMAuthCommonUtils and
     * leaves superUserList for isSuperUser to fill.
     */
    protected static void initConfigs(Properties properties)
    {
        logger.debug("initConfigs with properties enter.");
        IAM_SWITCH = IAMAuthCommonUtils.getBoolean(properties, KEY_IAM, true);
        if (!IAM_SWITCH)
        {
            return;
        }

        if (IAM_ENDPOINT_LIST != null && AUTHENTICATION != null)
        {
            logger.info("no need initConfigs");
            return;
        }
        String rawEndPoint = IAMAuthCommonUtils.getTrimmed(properties, KEY_IAM_ENDPOINT);
        if ((null == rawEndPoint) || ("".equals(rawEndPoint)))
        {
            throw new IllegalArgumentException(CloudTableConfig.KEY_IAM_ENDPOINT + " can not be empty!");
        }
        IAM_ENDPOINT_LIST = rawEndPoint.split(IP_SEPERATOR);
        IAM_CA_PD = IAMAuthCommonUtils.getTrimmed(properties, KEY_IAM_CA_PD);

        String authentication = IAMAuthCommonUtils.getTrimmed(properties, KEY_SECURITY_AUTHENTICATION);
        if (StringUtils.isEmpty(authentication) || !SECURITY_AUTHENTICATION_AKSK.equalsIgnoreCase(authentication))
        {
            AUTHENTICATION = SECURITY_AUTHENTICATION_TOKEN;
        }
        else
        {
            AUTHENTICATION = SECURITY_AUTHENTICATION_AKSK;
        }
    }

    /**
     * The project name is needed only for AK/SK validation, so token mode reads just the id.
     */
    protected static void initProjectInfo()
    {
        initProjectId();
        if (SECURITY_AUTHENTICATION_AKSK.equals(AUTHENTICATION))
        {
            initProjectName();
        }

    }

    protected static void initProjectId()
    {
        if (StringUtils.isNotEmpty(projectId))
        {
            logger.debug("no need initProjectId because projectId is not empty.");
            return;
        }

        // A missing or unreadable file raises a RuntimeException out of init, unlike
        // initProjectName, which catches it.
        projectId = getStringFromFile("projectid.dat");
        logger.info("The projectid file content:" + projectId);
    }

    protected static void initProjectName()
    {
        if (StringUtils.isNotEmpty(projectName))
        {
            logger.debug("no need initProjectId because projectId is not empty.");
            return;
        }

        // A failure leaves projectName unset, and validateAkSk then skips attaching a project name
        // to the request.
        try
        {
            projectName = getStringFromFile("projectname.dat");
            logger.info("The projectname file content:" + projectName);
        }
        catch (Exception e)
        {
            logger.info("projectName file is not exist.");
        }
    }

    protected static String getStringFromFile(String fileName)
    {
        if (StringUtils.isEmpty(fileName))
        {
            logger.error("param is invalid.");
            return null;
        }

        // Looks in /var/rds for subdirectories whose names start with hbase in any case, and uses
        // the first one listFiles returns. That order is not defined, so with several matches the
        // chosen directory can vary.
        File[] files = new File("/var/rds/").listFiles(new FileFilter()
        {
            @Override
            public boolean accept(File file)
            {
                if (file.isDirectory() && file.getName().toLowerCase().startsWith("hbase"))
                {
                    return true;
                }
                return false;
            }
        });
        String projectInfoPath = files[0].getPath() + "/conf/" + fileName;

        BufferedReader reader = null;
        StringBuilder content = new StringBuilder("");
        try
        {
            reader = new BufferedReader(new InputStreamReader(new FileInputStream(projectInfoPath)));
            String line = null;
            // Lines are joined without separators and the result is then trimmed, so "abc\ndef\n"
            // yields "abcdef".
            while ((line = reader.readLine()) != null)
            {
                content.append(line);
            }
        }
        catch (FileNotFoundException e)
        {
            String cause = "Can not find the projectId:" + projectInfoPath;
            logger.error(cause);
            throw new RuntimeException(cause, e);
        }
        catch (IOException e)
        {
            String cause = "Read file IOException:" + projectInfoPath;
            logger.error(cause);
            throw new RuntimeException(cause, e);
        }
        finally
        {
            if (null != reader)
            {
                try
                {
                    reader.close();
                }
                catch (IOException e)
                {
                    String cause = "Close reader IOException:" + projectInfoPath;
                    logger.error(cause);
                    throw new RuntimeException(cause, e);
                }
            }
        }
        String stringInFile = content.toString().trim();
        logger.debug("The projectid file content:" + stringInFile);
        return stringInFile;
    }

    private static Boolean getBoolean(Configuration configuration, String key, Boolean defaultValue) {
        String value = configuration.getTrimmed(key);
        // Boolean.valueOf is true only for "true" in any case, so "yes" reads as false. A missing
        // or empty value returns defaultValue.
        return !StringUtils.isEmpty(value) ? Boolean.valueOf(value) : defaultValue;
    }

    /**
     * Receives the cause of a caught exception. SSLHandshakeException is itself an IOException,
     * and connection failures and certificate retrieval failures both give INTERNAL_ERROR. Any
     * other cause, including null, gives INVALID_TOKEN.
     */
    protected ErrorCode handleException(Throwable cause)
    {

        if (cause instanceof SSLHandshakeException || cause instanceof IOException)
        {
            //网络不通，或者其他原因导致与IAM通讯有问题
            logger.info("Network does not work or something else error !");
            return ErrorCode.INTERNAL_ERROR;
        }

        if (cause instanceof GetSignCertFailedException)
        {
            logger.error("GetSignCertFailedException, Can not decode token.");
            return ErrorCode.INTERNAL_ERROR;
        }

        return ErrorCode.INVALID_TOKEN;
    }

    /**
     * Returns null when the request's password matches one recomputed from the secret IAM holds
     * for the access key, and an ErrorCode otherwise. The checks run in this order: token present,
     * access key present, project id equal to the loaded projectId, IAM lookup, project match for
     * super users and temporary credentials, then the password comparison.
     */
    protected ErrorCode validateAkSk(Properties properties, String encryptToken, String projectId,
            AKSKRequestInfo akskRequestInfo)
    {

        String accessKey = akskRequestInfo.getAccessKey();
        String user = akskRequestInfo.getUserName();
        logger.debug("validateAkSk enter, accessKey:" + accessKey + ",user:" + user + ",projectId" + projectId);

        if (StringUtils.isEmpty(encryptToken))
        {
            logger.error("encryptToken is empty.");
            return ErrorCode.INVALID_TOKEN;
        }
        if (StringUtils.isEmpty(accessKey))
        {
            return ErrorCode.AK_NOT_NOTFOUND;
        }

        if (StringUtils.isEmpty(projectId) || !CloudTableConfig.projectId.equals(projectId))
        {
            return ErrorCode.PROJECT_ID_NOT_MATCH_TOKEN;
        }

        AkSkInfo akSkInfo = null;
        try
        {
            // Super users and callers with a security token get the loaded project name attached
            // to the IAM lookup, when a name was read.
            if ((isSuperUser(user, properties) || StringUtils.isNotEmpty(akskRequestInfo.getSecurityToken()))
                    && StringUtils.isNotEmpty(projectName))
            {
                logger.info("set Project Name");
                akskRequestInfo.setProjectName(projectName);
            }

            akSkInfo = AKSKTokenCommonUtil.retrieveSecretKeyAndProjectFromIAM(properties, akskRequestInfo);
            if (null == akSkInfo)
            {
                logger.error("retrieveSecretKeyAndProjectFromIAM faild.");
                return ErrorCode.INVALID_TOKEN;
            }

            //aksk需要判断项目id是否和iam中项目id一致。
            String iamProjectID = akSkInfo.getIAMUserInfo().getProjectId();
            // For those same callers, the project IAM reports must equal the requested one. Other
            // users pass on the earlier local project check alone.
            if ((isSuperUser(user, properties) || StringUtils.isNotEmpty(akskRequestInfo.getSecurityToken()))
                    && !projectId.equals(iamProjectID))
            {
                logger.error("projectID [" + projectId + "] not match with iam projectID:" + iamProjectID);
                return ErrorCode.PROJECT_ID_NOT_MATCH_TOKEN;
            }

            // Uses the same derivation CloudTableClient.execute uses for X-Auth-Token, here with
            // the secret from IAM, so the two values agree only when the client held the matching
            // secret key.
            String retrieveToken = AKSKWebTokenCommonUtil.createPassword(accessKey,
                    akSkInfo.getSecret(), user);

            if (encryptToken.equals(retrieveToken))
            {
                //aksk认证通过后获取并缓存token
                if (null != configuration)
                {
                    // Temporary credentials reuse the token of the configured IAM login user.
                    // Other callers get a token built from their own AK and secret. Either token
                    // is stored under the request's user name, and a null token is skipped while
                    // the check still passes.
                    Token<AuthenticationTokenIdentifier> token = null;
                    if (StringUtils.isNotEmpty(akskRequestInfo.getSecurityToken()))
                    {
                        String restIamRealLoginuser = IAMAuthCommonUtils.getTrimmed(properties,
                                "cloudtable.iam.username");
                        token = UserProviderExtend.getToken(restIamRealLoginuser);
                    }
                    else
                    {
                        token = UserProviderExtend.getAkskToken(user, accessKey, akSkInfo.getSecret(),
                                configuration);
                    }

                    if (token != null)
                    {
                        UserProviderExtend.putToken(user, token);
                        logger.info("put token of " + user);
                    }
                }

                return null;
            }
        }
        catch (Exception e)
        {
            logger.error("retrievePassword faild.", e);
            // The wrapped cause decides the code, so an exception with no cause maps to
            // INVALID_TOKEN.
            return handleException(e.getCause());
        }

        // Reached when the recomputed password differs from the one in the request.
        return ErrorCode.INVALID_TOKEN;
    }

    //是否为超级用户
    private boolean isSuperUser(String user, Properties properties)
    {

        // Fills the list lazily from properties when it is empty. A list loaded earlier, by either
        // path, is kept.
        if (superUserList == null)
        {
            superUserList = new ArrayList();
        }
        if (superUserList.size() == 0)
        {

            //获取超级用户
            String superUser = IAMAuthCommonUtils.getTrimmed(properties, HBASE_SUPERUSER);
            if (StringUtils.isNotEmpty(superUser))
            {
                superUserList = Arrays.asList(superUser.split(","));
                logger.info("superUserList:" + superUserList);
            }
        }
        String restIamRealLoginuser = IAMAuthCommonUtils.getTrimmed(properties, "cloudtable.iam.username");

        // With hbase.superuser set to "admin,ops" and cloudtable.iam.username set to "ops", admin
        // counts as a super user but ops does not.
        return superUserList.contains(user) && !user.equals(restIamRealLoginuser);
    }
}
