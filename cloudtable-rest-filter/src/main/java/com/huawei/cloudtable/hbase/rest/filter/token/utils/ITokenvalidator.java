package com.huawei.cloudtable.hbase.rest.filter.token.utils;

import com.huawei.cloudtable.hbase.rest.filter.token.enums.ErrorCode;

import org.apache.hadoop.hbase.security.token.AKSKRequestInfo;

/**
 * In the shown AK/SK validators only validateAkSk is supported; validateToken throws
 * UnsupportedOperationException. A null ErrorCode is passed through from the shared check.
 */
public interface ITokenvalidator {

    /**
     * Use {@link #validateAkSk(String, String, AKSKRequestInfo)} instead.
     * token校验TokenRes
     *
     * @param encryptToken
     * @return
     */
    ErrorCode validateToken(String encryptToken, String projectid);

    /**
     * AK SK 校验
     *
     * @param token 随意输入,实际无效
     * @param depPid 作为比对的参照
     * @param akskRequestInfo
     * @return
     */
    ErrorCode validateAkSk(String token, String depPid, AKSKRequestInfo akskRequestInfo);
}
