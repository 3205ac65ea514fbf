/*
 * Sends HTTP or HTTPS GET requests and turns JSON response bodies into objects. A GET builds the
 * request with an Accept header plus caller headers. executeHttpMethod then builds a fresh pooled
 * client from the HttpConfig for that one request, copies status, headers and body into a
 * RestResponse, and closes both client and response. Trust material depends on the config and the
 * scheme: either a strategy that accepts every certificate chain, or a keystore resource whose
 * password comes from CloudTableConfig. I/O, TLS and keystore failures are logged and rethrown as
 * CloudTableException.
 */
package com.huawei.cloudtable.hbase.rest.filter.token.utils;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonSyntaxException;
import com.huawei.cloudtable.hbase.rest.filter.token.consts.CloudTableConfig;
import com.huawei.cloudtable.hbase.rest.filter.token.exceptions.CloudTableException;

import java.io.IOException;
import java.io.InputStream;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLHandshakeException;

import org.apache.commons.io.FileUtils;
import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.config.Registry;
import org.apache.http.config.RegistryBuilder;
import org.apache.http.conn.socket.ConnectionSocketFactory;
import org.apache.http.conn.socket.PlainConnectionSocketFactory;
import org.apache.http.conn.ssl.NoopHostnameVerifier;
import org.apache.http.conn.ssl.SSLConnectionSocketFactory;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.impl.conn.PoolingHttpClientConnectionManager;
import org.apache.http.ssl.SSLContextBuilder;
import org.apache.http.ssl.SSLContexts;
import org.apache.http.ssl.TrustStrategy;
import org.apache.http.util.EntityUtils;
import org.apache.log4j.Logger;

public class RestClient {
	private static final Logger logger = Logger.getLogger(RestClient.class);

	/**
	 * Same as getWithConfig, with HttpConfig.HttpDefaultConfig() supplying the timeouts, pool size
	 * and trust setting.
	 */
	public static RestResponse get(String url, Map<String, String> heads) throws CloudTableException {
		return getWithConfig(url, heads, HttpConfig.HttpDefaultConfig());
	}

	public static RestResponse getWithConfig(String url, Map<String, String> heads, HttpConfig httpconfig)
			throws CloudTableException {
		if (logger.isDebugEnabled()) {
			logger.debug("GET " + url);
		}
		HttpGet get = new HttpGet(url);
		// Accept is set before the caller's headers, so a caller entry named Accept replaces it,
		// because setHeader overwrites an existing header of the same name.
		get.setHeader("Accept", "application/json");
		setOtherHeaders(get, heads);
		return executeHttpMethod(get, httpconfig);

	}

	/**
	 * A null or empty map adds nothing; each entry replaces any header already set under that
	 * name.
	 */
	private static void setOtherHeaders(HttpUriRequest httpMethod, Map<String, String> heads) {
		if ((heads != null) && (!heads.isEmpty())) {
			Set<Map.Entry<String, String>> entries = heads.entrySet();
			for (Map.Entry<String, String> entry : entries) {
				httpMethod.setHeader(entry.getKey(), entry.getValue());
			}
		}
	}
	
	private static RestResponse executeHttpMethod(HttpUriRequest httpMethod, HttpConfig httpconfig)
			throws CloudTableException {
		if ((httpMethod == null) || (httpconfig == null)) {
			String cause = "[RestClient][executeHttpMethod] Input param 'httpMethod or httpconfig' is null.";
			logger.error(cause);
			throw new CloudTableException(cause);
		}
		// The scheme comes from the request URI and decides trust handling in createHttpsClient; a
		// relative URI has a null scheme, which is rejected there.
		String scheme = httpMethod.getURI().getScheme();
		RestResponse restRsp = new RestResponse();
		// A new client and connection pool are built for each call and closed together with the
		// response when the try block exits, so nothing is reused between requests.
		try (CloseableHttpClient client = createHttpsClient(scheme, httpconfig);
				CloseableHttpResponse response = client.execute(httpMethod)) {
			HttpEntity entity = response.getEntity();
			String responseContent = null;
			if (entity != null) {
				// The body is read fully as UTF-8 text; when there is no entity the body stays
				// null.
				responseContent = EntityUtils.toString(entity, "UTF-8");
			}
			Header[] headers = response.getAllHeaders();
			// A header name that repeats keeps only its last value, e.g. two Set-Cookie headers
			// leave just the second one in the map.
			Map<String,String> headersMap = new HashMap<String,String>();
			if (headers != null && headers.length > 0) {
				for(Header header : headers){
					headersMap.put(header.getName(), header.getValue());
				}
			}
			restRsp.setHeads(headersMap);
			// The status code is recorded but not checked, so a 404 or 500 comes back as an
			// ordinary RestResponse and not as an exception.
			restRsp.setHttpStatusCode(response.getStatusLine().getStatusCode());
			restRsp.setBody(responseContent);
			return restRsp;
		} catch (SSLHandshakeException handshakeE) {
			String cause = "[RestClient][executeHttpMethod] Execute http method failed:" + handshakeE.getMessage();
			logger.error(cause);
			throw new CloudTableException(cause, handshakeE);
		} catch (IOException e) {
			String cause = "[RestClient][executeHttpMethod] Execute http method failed:" + e.getMessage();
			logger.error(cause);
			throw new CloudTableException(cause, e);
		}
	
	}
	/**
	 * Only the schemes http and https pass the checks; the rest of the method picks trust material
	 * and hostname checking, then builds a pooled client from the config values.
	 */
	private static CloseableHttpClient createHttpsClient(String scheme, HttpConfig httpconfig) throws CloudTableException {
		boolean trustServer = httpconfig.isTrustServer();
		int connectTimeout = httpconfig.getConnectTimeout();
		int connectionRequestTimeout = httpconfig.getConnectionRequestTimeout();
		int socketTimeout = httpconfig.getSocketTimeout();
		int maxConnections = httpconfig.getMaxConnections();

		if (null == scheme) {
			String eMsg = "[RestClient][createHttpsClient] Http scheme is empty, can't deal with it.";
			logger.error(eMsg);
			throw new CloudTableException(eMsg);
		}

		if ((!scheme.equals("https")) && (!scheme.equals("http"))) {
			String eMsg = "[RestClient][createHttpsClient] Http scheme is " + scheme
					+ " but https or http can't deal with it.";
			logger.error(eMsg);
			throw new CloudTableException(eMsg);
		}

		// The SSL context is requested for the TLSv1.2 protocol.
		SSLContextBuilder contextBuilder = SSLContexts.custom().useProtocol("TLSv1.2");
		//trustServer为true或使用http时信任所有证书，否则加载serverKeyStore作为信任库。
		SSLContext context = null;
		// With scheme http the plain socket factory carries the request, so this branch only
		// avoids loading the keystore for it.
		if (trustServer || scheme.equals("http")) {			
			TrustStrategy trustAllStrategy = new TrustStrategy() {              
	            public boolean isTrusted(final X509Certificate[] chain,final String authType) {  
	                return true;              
	            }  
	        };  
			context = createSSLContext(false,contextBuilder,trustAllStrategy);	
		}else{
			context = createSSLContext(true,contextBuilder,null);
		}                             

		// Hostname checking is turned off only when trustServer is set; an https call with
		// trustServer false uses the default verifier on top of the keystore-based trust.
		SSLConnectionSocketFactory sslsf = new SSLConnectionSocketFactory(context,
				trustServer ? NoopHostnameVerifier.INSTANCE : SSLConnectionSocketFactory.getDefaultHostnameVerifier());

		Registry<ConnectionSocketFactory> socketFactoryRegistry = RegistryBuilder.<ConnectionSocketFactory>create()
				.register("http", new PlainConnectionSocketFactory()).register("https", sslsf).build();

		PoolingHttpClientConnectionManager cm = new PoolingHttpClientConnectionManager(socketFactoryRegistry);
		// maxConnections caps the pool's total; the per-route limit keeps the pool manager's own
		// default.
		cm.setMaxTotal(maxConnections);

		// All three timeouts are in milliseconds: connecting, waiting for a pooled connection, and
		// waiting for data on the socket.
		RequestConfig requestConfig = RequestConfig.custom().setConnectTimeout(connectTimeout)
				.setConnectionRequestTimeout(connectionRequestTimeout).setSocketTimeout(socketTimeout).build();

		
		return HttpClients.custom().setDefaultRequestConfig(requestConfig).setConnectionManager(cm).build();
	}
	
	/**
	 * When needCert is true, the method loads the keystore and passes a null strategy, so the
	 * keystore alone decides trust. When needCert is false, it passes a null keystore and the
	 * given strategy, which accepts every chain. Every checked failure becomes a
	 * CloudTableException with its cause attached.
	 */
	private static SSLContext createSSLContext(Boolean needCert,SSLContextBuilder contextBuilder,TrustStrategy trustAllStrategy) throws CloudTableException{
		try {
			KeyStore trustStore = null;
			if(needCert){
				// The keystore is read as a classpath resource located through FileUtils' class,
				// in the platform default keystore type, with the password from
				// CloudTableConfig.IAM_CA_PD.
				InputStream caInput = FileUtils.class.getResourceAsStream("serverKeyStore");
				trustStore = KeyStore.getInstance(KeyStore.getDefaultType());
				String pwd = getCAPd();
				trustStore.load(caInput, pwd.toCharArray());
			}
			return contextBuilder.loadTrustMaterial(trustStore,trustAllStrategy).build();
			
		}catch (KeyManagementException e) {
			String cause = "[RestClient][createHttpsClient] Load trust material failed,exception information is :" + e.getMessage();
			logger.error(cause);
			throw new CloudTableException(cause, e);
		} catch (NoSuchAlgorithmException e) {
			String cause = "[RestClient][createHttpsClient] Load trust material failed,exception information is :" + e.getMessage();
			logger.error(cause);
			throw new CloudTableException(cause, e);
		} catch (KeyStoreException e) {
			String cause = "[RestClient][createHttpsClient] Load trust material failed,exception information is :" + e.getMessage();
			logger.error(cause);
			throw new CloudTableException(cause, e);
		} catch (IOException e) {
			String cause = "[RestClient][createHttpsClient] Can't send https request whith keystore: " + e.getMessage();
			logger.error(cause);
			throw new CloudTableException(cause, e);
		} catch (CertificateException e) {
			String cause = "[RestClient][createHttpsClient] Can't send https request whith keystore: " + e.getMessage();
			logger.error(cause);
			throw new CloudTableException(cause, e);
		}
	}

	/**
	 * Builds a client with library defaults, using none of the HttpConfig timeouts, pool limit or
	 * trust settings; the caller must close it.
	 */
	public static CloseableHttpClient createHttpClient(){
		return HttpClientBuilder.create().build();
	}
	
	private static String getCAPd() {
		return CloudTableConfig.IAM_CA_PD;
	}

	/**
	 * Null input fails, and empty input yields a new instance without parsing; any other input is
	 * mapped onto the type by Gson. For example, "" gives a default-constructed object, while the
	 * text null parses to a null result and is rejected below.
	 */
	public static <T> T convertJson2Type(String jsonString, Class<T> type) throws CloudTableException {
		if (jsonString == null) {
			String cause = "[RestClient][convertJson2Type] Input json string is null.";
			logger.error(cause);
			throw new CloudTableException(cause);
		}
		if (jsonString.isEmpty()) {
			try {
				// Class.newInstance needs an accessible no-argument constructor; otherwise one of
				// the two catches below turns the failure into a CloudTableException without the
				// original cause.
				return type.newInstance();
			} catch (InstantiationException e) {
				String cause = String.format(
						"[RestClient][convertJson2Type] failed to create a instance of class:%s, exception info:%s",
						new Object[] { type.getSimpleName(), e.getMessage() });
				logger.error(cause);
				throw new CloudTableException(cause);
			} catch (IllegalAccessException e) {
				String cause = String.format(
						"[RestClient][convertJson2Type]failed to create a instance of class:%s  exception info:%s",
						new Object[] { type.getSimpleName(), e.getMessage() });

				logger.error(cause);
				throw new CloudTableException(cause);
			}
		}
		T rsp = null;
		Gson gson = new GsonBuilder().create();
		try {
			rsp = gson.fromJson(jsonString, type);
		} catch (JsonSyntaxException e) {
			String cause = String
					.format("[RestClient]Failed to parse json string:%s  exception info:%s   type info:%s", new Object[] {
							jsonString, e.getMessage(), type.toString() });

			logger.error(cause);
			throw new CloudTableException(cause);
		}
		// Gson returns null for input such as the JSON literal null, so a parsed null is treated
		// as a failure and callers never receive null.
		if (rsp == null) {
			String cause = String.format("[RestClient][convertJson2Type]Failed to parse json string:%s  type info:%s",
					new Object[] { jsonString, type.toString() });
			logger.error(cause);
			throw new CloudTableException(cause);
		}
		return rsp;
	}
}
