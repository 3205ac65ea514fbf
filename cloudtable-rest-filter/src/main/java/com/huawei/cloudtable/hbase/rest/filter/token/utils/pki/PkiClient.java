/*
 * Decides whether a signed IAM token is still usable. It fetches the signing certificate, verifies
 * and decodes the token with Decoder, and compares the token's expiry with the current UTC time.
 * The certificate comes from the cache when present. Otherwise it is fetched over REST, first from
 * the endpoint that answered last and then from the others. getSigning holds the class lock around
 * that lookup.
 */
package com.huawei.cloudtable.hbase.rest.filter.token.utils.pki;

import com.huawei.cloudtable.hbase.rest.filter.token.consts.CloudTableConfig;
import com.huawei.cloudtable.hbase.rest.filter.token.exceptions.CloudTableException;
import com.huawei.cloudtable.hbase.rest.filter.token.exceptions.GetSignCertFailedException;
import com.huawei.cloudtable.hbase.rest.filter.token.utils.DateTimeHelper;
import com.huawei.cloudtable.hbase.rest.filter.token.utils.RestClient;
import com.huawei.cloudtable.hbase.rest.filter.token.utils.RestResponse;
import com.huawei.cloudtable.hbase.rest.filter.token.utils.cache.OSCacheUtils;
import com.huawei.cloudtable.hbase.rest.filter.token.vo.ResolvedIamToken;

import java.text.ParseException;
import java.util.Calendar;
import java.util.HashMap;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 从Openstack获取签名。
 */
public class PkiClient {
    /**
     * IAM签名/证书的缓存键
     */
    public static final String SIGNING_CACHE_KEY = "signingInCache";
    private static final int CACHE_TIMEOUT = 21600; // 6 hours in unit of seconds
    public static final String SERVICE_TOKEN_CACHE_KEY = "serviceTokenInCache";
    private static final String[] URL_SIGNING_LIST = CloudTableConfig.IAM_ENDPOINT_LIST;
    private static final String URL_SIGNING_SUFFIX = "/v3/OS-SIMPLE-CERT/certificates";
    private static final Logger logger = LoggerFactory.getLogger(PkiClient.class);
    private static final Long K_LONG = 1000L;
    /**
     * Starts at the first configured endpoint and changes only when another endpoint returns the
     * certificate.
     */
    private static String curActiveSigningIp = URL_SIGNING_LIST[0];

    /**
     * CHECK是否过期
     *
     * @param pkiToken PKI token
     * @param serviceToken 服务token（未使用）
     * @return 未过期时返回解码后的token内容，否则返回null
     */
    public static String checkPKIToken(String pkiToken, String serviceToken) throws CloudTableException {
        if (StringUtils.isBlank(pkiToken)) {
            return null;
        }

        // Throws CloudTableException when no endpoint supplies a certificate. A bad signature
        // gives null below instead.
        String signing = getSigning();

        String tokenInfo = Decoder.decodeToken(pkiToken, signing);

        if (null == tokenInfo) {
            return null;
        }

        ResolvedIamToken info = RestClient.convertJson2Type(tokenInfo, ResolvedIamToken.class);


        // 对toke的过期时间进行比较，过期则返回null
        String expiresTime = info.getToken().getExpires_at().replace("T", " ").replace("Z", "");

        // The expiry must contain a '.'. After T and Z are removed, the part before the '.' is
        // parsed as yyyy-MM-dd HH:mm:ss, and the digits after it are kept as a number.
        String expiresTimeMinutes = expiresTime.substring(0, expiresTime.indexOf("."));
        String expiresTimeMillSeconds = expiresTime.substring(expiresTime.indexOf(".") + 1);

        Calendar calendar = Calendar.getInstance();
        Calendar calendarOfUTC = Calendar.getInstance();
        try {
            calendar.setTime(DateTimeHelper.parseDate(expiresTimeMinutes, "yyyy-MM-dd HH:mm:ss"));
            calendarOfUTC.setTime(DateTimeHelper.getUTCTime());
            // Both sides are scaled by 1000, so the fraction digits are added below the
            // millisecond value. For example, a fraction of "500" adds 500. Equal values count as
            // expired.
            long tokenTime = calendar.getTimeInMillis() * K_LONG + Long.parseLong(expiresTimeMillSeconds);
            if (tokenTime > calendarOfUTC.getTimeInMillis() * K_LONG) {
                return tokenInfo;
            }
            logger.info("Token is expired. ");
            return null;
        } catch (ParseException e) {
            logger.error(" Check token expired time fail." + e);
            return null;
        }
    }

    /**
     * 从IAM获取签名/证书
     * 
     * @return 签名
     * @throws CloudTableException 所有IP都获取失败时抛出
     */
    public static String getSigning() throws CloudTableException {
        // 如果缓存中存在，则直接返回缓存中的签名
        synchronized (PkiClient.class) {
            // Holding the class lock across the lookup and the fetch makes concurrent callers that
            // miss the cache wait for one fetch.
            String signingInCache = (String) OSCacheUtils.getFormCache(SIGNING_CACHE_KEY);
            if (null != signingInCache) {
                return signingInCache;
            }

            // 如果缓存中不存在签名，则从ip list中轮询获取签名
            String signing = tryGetSigningFromIps();
            // Reached only after a successful fetch, because a total failure throws first, so a
            // failure is never cached.
            OSCacheUtils.putToCache(SIGNING_CACHE_KEY, signing, CACHE_TIMEOUT);
            return signing;
        }

    }


    /**
     * 尝试从IP LIST中获取签名
     *
     * @return 签名
     * @throws CloudTableException 所有IP都获取失败时抛出
     */
    public static String tryGetSigningFromIps() throws CloudTableException {
        // 上次从不通的IP获取成功，则尝试从上次的记录尝试
        String signing = doGetSigning(curActiveSigningIp);
        if (null != signing) {
            return signing;
        }

        // 上次从上次获取失败，则从IPList中做一次轮询获取签名
        for (String ip : URL_SIGNING_LIST) {
            // 上一次失败，本次尝试不需要在尝试该IP
            if (ip.equals(curActiveSigningIp)) {
                // Skips the endpoint just tried. With endpoints A, B and C and B active, a failure
                // on B tries A and then C; if C answers, C becomes active.
                continue;
            }

            signing = doGetSigning(ip);
            if (null != signing) {
                // 如果获取成功，则将应用当前IP
                curActiveSigningIp = ip;
                return signing;
            }
        }

        // Reached when every endpoint returned null.
        throw new CloudTableException(new GetSignCertFailedException("Get certificate failed !"));
    }


    /**
     * 从指定IP获取签名
     *
     * @param ip IAM地址
     * @return 签名
     */
    public static String doGetSigning(String ip) {
        // 如果ip为空，直接返回
        if (StringUtils.isEmpty(ip)) {
            return null;
        }

        try {

            RestResponse response = RestClient.get(ip + URL_SIGNING_SUFFIX, new HashMap<String, String>());
            int respCode = response.getHttpStatusCode();
            // Both 200 and 202 count as success. The body is returned unchanged, and Decoder reads
            // it as PEM text.
            if (respCode == 200 || respCode == 202) {
                // 正常返回签名
                return response.getBody();
            }
            logger.info("Get certificate failed ! Will try the next ip! respCode:{}   ErrorMsg:{}", respCode,
                    response.getBody());
        } catch (CloudTableException e) {
            // Request errors become null so the loop in tryGetSigningFromIps moves on to the next
            // endpoint.
            logger.info("Get certificate failed ! Will try the next ip !", e);
        }
        return null;
    }

}
