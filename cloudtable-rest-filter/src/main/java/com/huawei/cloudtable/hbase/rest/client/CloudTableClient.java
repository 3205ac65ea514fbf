/*
 * Extends the HBase REST client so that requests made through execute carry authentication headers
 * and go to a URL of the form domain/version/project/clusters/cluster/hbase. execute adds the
 * headers. It then hands a relative path to executePathOnly, which prefixes it, or rewrites the
 * host and prefix of an absolute URL. Both routes end in executeURI, which sets up the custom SSL
 * socket factory before the first HTTPS request and passes the request to the parent client.
 */
package com.huawei.cloudtable.hbase.rest.client;

import com.huawei.cloudtable.serverless.client.CloudTableSSLProtocolSocketFactory;

import java.io.IOException;
import java.net.URL;
import java.util.regex.Pattern;

import org.apache.commons.httpclient.Header;
import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpMethod;
import org.apache.commons.httpclient.URI;
import org.apache.commons.httpclient.protocol.Protocol;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.hadoop.hbase.rest.client.Client;
import org.apache.hadoop.hbase.rest.client.Cluster;
import org.apache.hadoop.hbase.security.token.web.AKSKWebTokenCommonUtil;

public class CloudTableClient extends Client
{
    private static final Log LOG = LogFactory.getLog(CloudTableClient.class);

    /**
     * Identity and routing values. Each stays null unless a constructor or setter supplies it, and
     * the URL builders splice domainName, projectID and clusterID in exactly as stored.
     */
    private String domainName, userName, accessKey, secretKey, token, projectID, clusterID;
    private boolean sslEnabled;
    /**
     * Version segment placed after the domain by both URL builders.
     */
    private String version = CloudTableVersion.V1_0;
    /**
     * Set once supportSSL registers the HTTPS protocol. It stays false after a failure, so the
     * next HTTPS request tries again.
     */
    private boolean sslHttpClientInited = false;

    /**
     * Sent as X-Security-Token, and only alongside AK/user credentials.
     */
    private String securityToken;

    /**
     * Factory method to create a CloudTableClient object.
     *
     * @return A CloudTableClient object.
     */
    public static CloudTableClient create()
    {
        return new CloudTableClient();
    }

    /**
     * Leaves domain, token, project and cluster null. Set them through the setters before execute,
     * or the built URLs contain the text null.
     */
    public CloudTableClient()
    {
        this(null, null, null, null, false);
    }

    /**
     * Token-based client that targets a fixed default domain.
     */
    public CloudTableClient(String token, String projectID, String clusterID, boolean sslEnabled)
    {
        this("service-endpoint.example", token, projectID, clusterID, sslEnabled);
    }

    /**
     * Passes no Cluster to the parent, so the target host comes from the URL handed to executeURI.
     */
    public CloudTableClient(String domainName, String token, String projectID, String clusterID, boolean sslEnabled)
    {
        super(null, sslEnabled);
        this.sslEnabled = sslEnabled;
        this.domainName = domainName;
        this.projectID = projectID;
        this.clusterID = clusterID;
        this.token = token;
        this.version = CloudTableVersion.V1_0;
    }

    /**
     * AK/SK client against the fixed default domain. The secret key only feeds the derived
     * X-Auth-Token value and is placed in no header itself.
     */
    public CloudTableClient(String userName, String accessKey, String secretKey, String projectID, String clusterID,
            boolean sslEnabled)
    {
        this("service-endpoint.example", userName, accessKey, secretKey, projectID, clusterID, sslEnabled);
    }

    public CloudTableClient(String domainName, String userName, String accessKey, String secretKey, String projectID,
            String clusterID, boolean sslEnabled)
    {
        super(null, sslEnabled);
        this.sslEnabled = sslEnabled;
        this.domainName = domainName;
        this.userName = userName;
        this.accessKey = accessKey;
        this.secretKey = secretKey;
        this.projectID = projectID;
        this.clusterID = clusterID;
        this.version = CloudTableVersion.V1_0;
    }

    /**
     * Adds a security token for temporary AK/SK credentials on top of the plain AK/SK setup.
     */
    public CloudTableClient(String domainName, String userName, String accessKey, String secretKey, String projectID,
            String clusterID, boolean sslEnabled, String securityToken)
    {
        this(domainName, userName, accessKey, secretKey, projectID, clusterID, sslEnabled);
        this.securityToken = securityToken;
    }

    /**
     * Setters return this so that calls can be chained after create().
     */
    public CloudTableClient setToken(String token)
    {
        this.token = token;
        return this;
    }

    public CloudTableClient setDomainName(String domainName)
    {
        this.domainName = domainName;
        return this;
    }

    public CloudTableClient setProjectID(String projectID)
    {
        this.projectID = projectID;
        return this;
    }

    public CloudTableClient setClusterID(String clusterID)
    {
        this.clusterID = clusterID;
        return this;
    }

    public CloudTableClient setAccessKey(String accessKey)
    {
        this.accessKey = accessKey;
        return this;
    }

    public CloudTableClient setSecretKey(String secretKey)
    {
        this.secretKey = secretKey;
        return this;
    }

    public CloudTableClient setUserName(String userName)
    {
        this.userName = userName;
        return this;
    }

    /**
     * Changes only this class's flag, which picks the scheme in executePathOnly and gates SSL
     * setup. The value given to the parent constructor stays as it was.
     */
    public CloudTableClient setSSlEnabled(boolean sslEnabled)
    {
        this.sslEnabled = sslEnabled;
        return this;
    }

    public String getSecurityToken()
    {
        return securityToken;
    }

    public void setSecurityToken(String securityToken)
    {
        this.securityToken = securityToken;
    }

    /**
     * A path with a leading slash is expanded by executePathOnly. An absolute URL is rewritten
     * unless it already carries the CloudTable prefix. The cluster argument is only passed along
     * to executePathOnly.
     */
    public int execute(Cluster cluster, HttpMethod method, Header[] headers, String path) throws IOException
    {

        // AK/user credentials take precedence over a plain token. If neither pair nor token is
        // set, no auth header is added here. The filter behind the gateway reads the project from
        // X-Auth-ProjectId.
        addExtraHeader("X-Auth-ProjectId", projectID);
        if (accessKey != null && userName != null)
        {
            addExtraHeader("X-Auth-AK", accessKey);
            addExtraHeader("X-Auth-User", userName);
            addExtraHeader("X-Auth-Token", AKSKWebTokenCommonUtil.createPassword(accessKey, secretKey, userName));
            if (securityToken != null)
            {
                addExtraHeader("X-Security-Token", securityToken);
            }
        }
        else if (token != null)
        {
            addExtraHeader("X-Auth-Token", token);
        }

        if (path.startsWith("/"))
        {
            return executePathOnly(cluster, method, headers, path);
        }

        // uri时，cloudtable的域名可以不指定
        String regPattern = "http.*://.+/" + version + "/.+/clusters/.+/hbase.*";
        if (!Pattern.matches(regPattern, path))
        {
            int pos = path.indexOf("//");
            pos += 2;
            int startPos = pos;
            for (; pos < path.length() && path.charAt(pos) != '/'; pos++)
            {
            }

            path = path.substring(0, startPos) + domainName + "/" + version + "/" + projectID + "/clusters/"
                    + clusterID
                    + "/hbase" + path.substring(pos);
        }

        return executeURI(method, headers, path);
    }

    public int executePathOnly(Cluster cluster, HttpMethod method, Header[] headers, String path) throws IOException
    {
        try
        {
            StringBuilder sb = new StringBuilder();
            if (sslEnabled)
            {
                sb.append("https://");
            }
            else
            {
                sb.append("http://");
            }
            sb.append(domainName).append("/").append(version);
            sb.append("/").append(projectID).append("/clusters/");
            sb.append(clusterID).append("/hbase");
            sb.append(path);

            // Parsing with escaped=true treats the string as already percent-encoded, so path must
            // arrive escaped. A malformed result raises an IOException subtype, which is rethrown.
            URI uri = new URI(sb.toString(), true);

            return executeURI(method, headers, uri.toString());
        }
        catch (IOException lastException)
        {
            throw lastException;
        }
    }

    @Override
    public int executeURI(HttpMethod method, Header[] headers, String uri) throws IOException
    {
        // SSL setup runs before each request until it succeeds once. supportSSL ignores non-HTTPS
        // URLs, so an http URL leaves the flag false.
        if (!sslHttpClientInited & sslEnabled)
        {
            supportSSL(uri, getHttpClient());
        }

        return super.executeURI(method, headers, uri);
    }

    /**
     * 使能ssl
     *
     * @param url 请求路径
     * @param client httpclient
     */
    private void supportSSL(String url, HttpClient client)
    {
        if (StringUtils.isBlank(url))
        {
            return;
        }

        String siteUrl = StringUtils.lowerCase(url);
        if (!siteUrl.startsWith("https"))
        {
            return;
        }

        try
        {
            // On success, later requests skip setup. Any exception is logged, and the request
            // still goes out with the client's existing configuration.
            setSSLProtocol(siteUrl, client);
            sslHttpClientInited = true;
        }
        catch (Exception e)
        {
            LOG.error("setProtocol error ", e);
            sslHttpClientInited = false;
        }
    }

    /**
     * Registers an https Protocol backed by CloudTableSSLProtocolSocketFactory in
     * commons-httpclient's process-wide registry, then pins the client's host configuration to the
     * URL's host and port.
     */
    private static void setSSLProtocol(String strUrl, HttpClient client) throws Exception
    {
        URL url = new URL(strUrl);
        String host = url.getHost();
        int port = url.getPort();
        LOG.info("setSSLProtocol enter, port:" + port);
        if (port <= 0)
        {
            port = 8443;
        }

        Protocol myhttps = new Protocol("https", new CloudTableSSLProtocolSocketFactory(), port);
        Protocol.registerProtocol("https", myhttps);
        client.getHostConfiguration().setHost(host, port, myhttps);
    }
}
