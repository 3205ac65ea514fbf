/*
 * Extends the HBase REST client so each request goes to a serverless endpoint with authentication
 * attached. execute sends empty paths, paths starting with '/', and absolute http(s) URLs (reduced
 * to path and query) through executePathOnly, which prefixes scheme, host, API version and project
 * ID. Any other string goes to executeURI unchanged. Both paths call putExtraHeaders before
 * delegating to the base client's executeURI: AK/SK mode signs the request and copies the signed
 * headers, token mode adds a token header, and SSL mode points the HttpClient at a custom https
 * socket factory. Status codes outside 200–207 are only logged at debug level and still returned.
 */
package com.huawei.cloudtable.serverless.client;

import com.cloud.sdk.Request;
import com.huawei.cloudtable.serverless.authorization.AuthType;
import com.huawei.cloudtable.serverless.authorization.SignerCalculate;
import com.huawei.cloudtable.serverless.common.ServerlessVersion;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.httpclient.Header;
import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpMethod;
import org.apache.commons.httpclient.protocol.Protocol;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.hadoop.hbase.rest.client.Client;
import org.apache.hadoop.hbase.rest.client.Cluster;

public class ServerlessClient extends Client {
    private static final Log logger = LogFactory.getLog(ServerlessClient.class);
    private static final String VERSION = ServerlessVersion.V1;
    /**
     * Any status outside this list, including the initial -1, only adds a debug log entry. The
     * code itself is returned to the caller unchanged.
     */
    private static final List<Integer> OK_STATUS_CODE = Arrays.asList(200, 201, 202, 203, 204, 205, 206, 207);
    private static final String PROJECT_ID_HEADER = "X-Auth-ProjectId";
    /**
     * Appended verbatim after the scheme in executePathOnly, so it may include a port such as
     * "h:8443".
     */
    private String host;
    private String projectID;
    private boolean sslEnabled;
    /**
     * Fixed by whichever constructor is used, and chosen as AKSK or TOKEN. It decides which header
     * set putExtraHeaders adds.
     */
    private AuthType authType;
    private String ak;
    private String sk;
    private String token;

    public ServerlessClient(String host, String projectID, String ak, String sk) {
        this(host, projectID, true, ak, sk);
    }

    /**
     * The base client gets a null cluster because URLs are built from host instead. checkPara runs
     * after the fields are assigned and throws IllegalArgumentException if host, projectID, ak or
     * sk is null or empty.
     */
    public ServerlessClient(String host, String projectID, boolean sslEnabled, String ak, String sk) {
        super(null, sslEnabled);
        this.host = host;
        this.projectID = projectID;
        this.sslEnabled = sslEnabled;
        this.ak = ak;
        this.sk = sk;
        this.authType = AuthType.AKSK;
        checkPara(authType);
    }

    public ServerlessClient(String host, String projectID, String token) {
        this(host, projectID, true, token);
    }

    /**
     * Token mode leaves ak and sk null. checkPara requires only host, projectID and token to be
     * non-empty.
     */
    public ServerlessClient(String host, String projectID, boolean sslEnabled, String token) {
        super(null, sslEnabled);
        this.host = host;
        this.projectID = projectID;
        this.sslEnabled = sslEnabled;
        this.token = token;
        this.authType = AuthType.TOKEN;
        checkPara(authType);
    }

    @Override
    public int execute(Cluster cluster, HttpMethod method, Header[] headers, String path) throws IOException {
        if (path.startsWith("/") || path.isEmpty()) {
            return executePathOnly(cluster, method, headers, path);
        }
        if (path.startsWith("http") || path.startsWith("https")) {
            URL url = new URL(path);
            String realPath = url.getPath();
            if (!StringUtils.isEmpty(url.getQuery())) {
                realPath = realPath + "?" + url.getQuery();
                return executePathOnly(cluster, method, headers, realPath);
            }
            return executePathOnly(cluster, method, headers, realPath);
        }
        // Strings that are neither relative nor http-prefixed are used as the full URI without
        // rewriting.
        return executeURI(method, headers, path);
    }

    public int executePathOnly(Cluster cluster, HttpMethod method, Header[] headers, String path) throws IOException {
        StringBuilder sb = new StringBuilder();
        if (sslEnabled) {
            sb.append("https://");
        } else {
            sb.append("http://");
        }
        sb.append(host).append("/").append(VERSION);
        sb.append("/").append(projectID);
        sb.append(path);
        URL url = new URL(sb.toString());
        int result = -1;
        try {
            // The multi-argument URI constructor percent-encodes illegal characters in the path
            // and query (a space becomes %20) and drops any fragment. The same encoded string is
            // then used for both signing and sending.
            URI uri = new URI(url.getProtocol(), url.getAuthority(), url.getPath(), url.getQuery(), null);
            putExtraHeaders(method, headers, uri.toString());
            result = super.executeURI(method, headers, uri.toString());
        } catch (Exception e) {
            e.printStackTrace();
            // Rethrowing inside a try wraps only URISyntaxException as IOException. IOException
            // and runtime exceptions propagate unchanged after the stack trace is printed.
            try {
                throw e;
            } catch (URISyntaxException uriException) {
                throw new IOException(uriException);
            }
        }
        if (!OK_STATUS_CODE.contains(result)) {
            logger.debug(String.format("ERROR! code:%s body:%s \n url:%s", result, method.getResponseBodyAsString(), sb.toString()));
        }
        return result;
    }

    @Override
    public int executeURI(HttpMethod method, Header[] headers, String uri) throws IOException {
        putExtraHeaders(method, headers, uri);
        int result = -1;
        try {
            result = super.executeURI(method, headers, uri);
        } catch (Exception e) {
            e.printStackTrace();
            throw e;
        }
        if (!OK_STATUS_CODE.contains(result)) {
            logger.debug(String.format("ERROR! uri:%s code:%s body:%s", uri, result, method.getResponseBodyAsString()));
        }
        return result;
    }

    private void putExtraHeaders(HttpMethod method, Header[] headers, String uri) {
        switch (authType) {
            case AKSK:
                putAkSkHeaders(method, headers, uri);
                break;
            case TOKEN:
                putTokenHeaders(method, headers, uri);
                break;
            default:
                throw new IllegalArgumentException("Unsupported authType:" + authType.toString() + "!");
        }
        // SSL setup runs on every call after the auth headers. It re-registers the https protocol
        // for the target host and port each time.
        if (sslEnabled) {
            supportSSL(uri, getHttpClient());
        }
    }

    /**
     * Every signed header except Content-Length is copied with its value trimmed. The project ID
     * header is added afterwards, so it is not part of the signed header map.
     */
    private void putAkSkHeaders(HttpMethod method, Header[] headers, String uri) {
        Map<String, String> headerMap = calculateSignerForHeader(uri, headers, method);
        for (String key : headerMap.keySet()) {
            if (key.equalsIgnoreCase("Content-Length")) {
                continue;
            }
            addExtraHeader(key, headerMap.get(key).trim());
        }
        addExtraHeader(PROJECT_ID_HEADER, this.projectID);
    }

    private void putTokenHeaders(HttpMethod method, Header[] headers, String uri) {
        addExtraHeader(PROJECT_ID_HEADER, this.projectID);
        addExtraHeader("X-Auth-Token", this.token);
    }

    /**
     * Content-Type and Content-Length from the caller's headers are left out of the map that is
     * signed. If the URL still fails to parse, the exception is printed and url remains null when
     * passed to calculateSinger.
     */
    private Map<String, String> calculateSignerForHeader(String uri, Header[] headers, HttpMethod method) {
        URL url = null;
        try {
            // This checks for "http" anywhere in the string, so a uri already containing "https"
            // is left as it is.
            if (!uri.contains("http")) {
                if (sslEnabled) {
                    uri = "https://" + uri;
                } else {
                    uri = "http://" + uri;
                }
            }
            url = new URL(uri);
        } catch (MalformedURLException e) {
            e.printStackTrace();
        }

        Map<String, String> headerMap = new HashMap<>();
        if (null != headers) {
            for (Header header : headers) {
                if (header.getName().equalsIgnoreCase("Content-Type")) {
                    continue;
                } else if (header.getName().equalsIgnoreCase("Content-Length")) {
                    continue;
                } else {
                    headerMap.put(header.getName(), header.getValue());
                }
            }
        }

        // The returned map holds the caller's remaining headers, the content-sha256 and
        // AccessKeyId entries, and whatever headers the signer adds.
        Request request = SignerCalculate.calculateSinger(url, headerMap, method, ak, sk);
        return request.getHeaders();
    }

    private void supportSSL(String url, HttpClient client) {
        // Lowercasing makes the "https" prefix test in setSSLProtocol case-insensitive. Failures
        // are only logged, so the request proceeds without the protocol setup.
        String siteUrl = StringUtils.lowerCase(url);
        try {
            setSSLProtocol(siteUrl, client);
        } catch (Exception e) {
            logger.error("setProtocol error ", e);
        }
    }

    private static void setSSLProtocol(String strUrl, HttpClient client) throws Exception {
        URL url = new URL(strUrl);
        // Set protocol of the ssl
        String host = url.getHost();
        int port = url.getPort();
        if (port <= 0) {
            port = strUrl.startsWith("https") ? 443 : 80;
        }
        Protocol protocol = new Protocol("https", new CloudTableSSLProtocolSocketFactory(), port);
        Protocol.registerProtocol("https", protocol);
        client.getHostConfiguration().setHost(host, port, protocol);
    }

    /**
     * Each required value is checked in turn, and the first null or empty one throws
     * IllegalArgumentException naming that field, e.g. "[ak] could not be empty!".
     */
    private void checkPara(AuthType authType) {
        errorIfEmptyString("host", host);
        errorIfEmptyString("projectID", projectID);
        switch (authType) {
            case AKSK:
                errorIfEmptyString("ak", ak);
                errorIfEmptyString("sk", sk);
                break;
            case TOKEN:
                errorIfEmptyString("token", token);
                break;
            default:
                throw new IllegalArgumentException("Unsupported authType:" + authType.toString() + "!");
        }
    }

    private void errorIfEmptyString(String key, String value) {
        if (StringUtils.isEmpty(value)) {
            throw new IllegalArgumentException(String.format("[%s] could not be empty!", key));
        }
    }
}
