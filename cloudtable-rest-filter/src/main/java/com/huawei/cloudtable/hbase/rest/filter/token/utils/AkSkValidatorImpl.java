/*
 * Validates AK/SK requests by passing decrypted server properties to the inherited
 * CloudTableConfig check, and refuses token validation with UnsupportedOperationException. Each
 * constructor first initialises the inherited config, then loads and decrypts the server settings
 * and builds the secret manager from them.
 */
package com.huawei.cloudtable.hbase.rest.filter.token.utils;

import com.huawei.cloudtable.hbase.rest.filter.token.consts.CloudTableConfig;
import com.huawei.cloudtable.hbase.rest.filter.token.enums.ErrorCode;

import java.io.IOException;
import java.util.Properties;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.hbase.security.token.AKSKRequestInfo;
import org.apache.hadoop.hbase.security.token.AKSKTokenSecretCommonManager;
import org.apache.hadoop.hbase.security.token.IAMAuthRestUtil;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AkSkValidatorImpl extends CloudTableConfig implements ITokenvalidator {
    private static final Logger logger = LoggerFactory.getLogger(TokenValidatorImpl.class);
    private AKSKTokenSecretCommonManager sm = null;
    Properties properties = null;

    public AkSkValidatorImpl() {
        // This runs before decryption, so the inherited config is set up even when loading the
        // server settings fails.
        super.initConfig();
        try {
            properties = IAMAuthRestUtil.getDecryptServerConfig();
            sm = new AKSKTokenSecretCommonManager(properties);
        } catch (IOException e) {
            // An IOException is only logged, so properties stays null and later validateAkSk calls
            // pass null to the inherited check.
            logger.error("init sm failed.", e);
        }
    }

    public AkSkValidatorImpl(Configuration configuration) {
        // Follows the same steps as the no-argument constructor, but reads the config and server
        // settings from the given Hadoop configuration.
        super.initConfig(configuration);
        try {
            properties = IAMAuthRestUtil.getDecryptServerConfig(configuration);
            sm = new AKSKTokenSecretCommonManager(properties);
        } catch (IOException e) {
            logger.error("", e);
        }
    }

    /* (non-Javadoc)
     * @see com.huawei.cloudtable.hbase.rest.filter.token.utils.ITokenvalidator#validateToken(java.lang.String, java.lang.String)
     */
    @Override
    public ErrorCode validateToken(String encryptToken, String projectId) {
        throw new UnsupportedOperationException("validateToken");
    }

    /* (non-Javadoc)
     * @see com.huawei.cloudtable.hbase.rest.filter.token.utils.ITokenvalidator#validateAkSk(java.lang.String, java.lang.String, org.apache.hadoop.hbase.security.token.AKSKRequestInfo)
     */
    @Override
    public ErrorCode validateAkSk(String encryptToken, String projectId, AKSKRequestInfo akskRequestInfo) {
        return super.validateAkSk(properties, encryptToken, projectId, akskRequestInfo);

    }


}
