/*
 * Token validator that takes the IAM endpoint list and CA password as arguments instead of running
 * initConfig; its no-argument constructor still runs initConfig through the parent's default
 * constructor.
 */
package com.huawei.cloudtable.hbase.rest.filter.token.utils;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TokenValidatorTsdImpl extends TokenValidatorImpl {
    private static final Logger logger = LoggerFactory.getLogger(TokenValidatorTsdImpl.class);
    
    public TokenValidatorTsdImpl() {}
    
	public TokenValidatorTsdImpl(String iamEndPoint, String iamCapd){
		super(false);
		initProjectId();
		// A comma-separated value such as "a,b" becomes two endpoints; null leaves the list null.
		IAM_ENDPOINT_LIST = iamEndPoint == null ? null : iamEndPoint.split(",");
		// This is the value RestClient reads as its keystore password.
		IAM_CA_PD = iamCapd == null ? null : iamCapd.trim();
	}

	
}
