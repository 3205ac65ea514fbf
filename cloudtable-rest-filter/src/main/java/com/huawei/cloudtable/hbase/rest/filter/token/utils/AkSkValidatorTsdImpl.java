/*
 * Validates AK/SK requests from a plain string map of settings and delegates the check to
 * CloudTableConfig with the decrypted properties; token validation is not supported.
 */
package com.huawei.cloudtable.hbase.rest.filter.token.utils;

import com.huawei.cloudtable.hbase.rest.filter.token.consts.CloudTableConfig;
import com.huawei.cloudtable.hbase.rest.filter.token.enums.ErrorCode;

import java.util.Map;
import java.util.Properties;

import org.apache.hadoop.hbase.security.token.AKSKRequestInfo;
import org.apache.hadoop.hbase.security.token.IAMAuthRestUtil;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AkSkValidatorTsdImpl extends CloudTableConfig implements ITokenvalidator {
    private static final Logger logger = LoggerFactory.getLogger(TokenValidatorImpl.class);
    Properties properties = null;

    public AkSkValidatorTsdImpl(Map<String,String> conf) {
        // The map is converted first because both the inherited config and the decryption step
        // take Properties.
        properties = IAMAuthRestUtil.configurationToProperties(conf);
        // The inherited config is initialised from the converted properties before decryption; the
        // field is then replaced by the decrypted copy, which is what validateAkSk passes on.
        super.initConfig(properties);
        properties = IAMAuthRestUtil.getDecryptServerConfig(properties);
    }


    /* (non-Javadoc)
     * @see com.huawei.cloudtable.hbase.rest.filter.token.utils.ITokenvalidator#validateToken(java.lang.String, java.lang.String)
     */
    @Override
    public ErrorCode validateToken(String encryptToken, String projectId) {
        // This always throws, so callers must use validateAkSk.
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
