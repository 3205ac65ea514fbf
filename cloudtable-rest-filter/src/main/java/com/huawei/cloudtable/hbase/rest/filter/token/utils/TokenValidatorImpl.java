/*
 * Validates IAM tokens. A token first passes a local format check, then is resolved through IAM
 * and checked against the project ID. Every outcome is returned as an ErrorCode rather than
 * thrown, and configuration comes from the inherited CloudTableConfig state.
 */
package com.huawei.cloudtable.hbase.rest.filter.token.utils;

import com.huawei.cloudtable.hbase.rest.filter.token.consts.CloudTableConfig;
import com.huawei.cloudtable.hbase.rest.filter.token.enums.ErrorCode;
import com.huawei.cloudtable.hbase.rest.filter.token.exceptions.CloudTableException;
import com.huawei.cloudtable.hbase.rest.filter.token.vo.IamTokenRsp;

import org.apache.hadoop.hbase.security.token.AKSKRequestInfo;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TokenValidatorImpl extends CloudTableConfig implements ITokenvalidator {
    private static final Logger logger = LoggerFactory.getLogger(TokenValidatorImpl.class);

	public TokenValidatorImpl(){
		super.initConfig();
	}
	
	/**
	 * Passing false skips initConfig, leaving the inherited configuration for a subclass or caller
	 * to set.
	 */
	public TokenValidatorImpl(boolean initHbaseConfig){
		if (initHbaseConfig){
			super.initConfig();
		}
	}

	@Override
	public ErrorCode validateToken(String encryptToken, String projectId) {
		// A malformed token returns INVALID_TOKEN before any IAM request is made.
		if (!IamTokenValidate.verifyTokenFormat(encryptToken)) {
			return ErrorCode.INVALID_TOKEN;
		}
		try {
			IamTokenRsp info = getResolvedToken(encryptToken);
			return IamTokenValidate.verifyTokenDetails(info, projectId);
		} catch (CloudTableException e) {
			logger.info("Parse token failed !");
			// The wrapped cause, not the CloudTableException itself, decides the error code; the
			// cause is null when the exception was created without one.
			return handleException(e.getCause());
		}

	}

	private IamTokenRsp getResolvedToken(String encryptToken) throws CloudTableException {
		return IamTokenValidate.resolveTokenByIam(encryptToken);
	}

	@Override
	public ErrorCode validateAkSk(String encryptToken, String projectId, AKSKRequestInfo akskRequestInfo) {
		// AK/SK validation is not supported here, and every call throws.
		throw new UnsupportedOperationException("validateAkSk");
	}

}
