/*
 * Builds and signs an SDK request from a commons-httpclient method, so the signed headers can be
 * copied onto the real call. calculateSinger first strips an explicit port from https URLs and
 * parses the query string into a parameter map. It then sets the HTTP method, adds the
 * content-sha256 marker and access-key headers to the caller's map, and attaches the body of
 * entity-enclosing methods. Last, it signs with the AK/SK pair and returns the request carrying
 * the resulting headers.
 */
package com.huawei.cloudtable.serverless.authorization;

import com.cloud.sdk.DefaultRequest;
import com.cloud.sdk.Request;
import com.cloud.sdk.auth.credentials.BasicCredentials;
import com.cloud.sdk.http.HttpMethodName;
import com.huawei.cloudtable.serverless.common.Constants;

import java.io.ByteArrayInputStream;
import java.net.MalformedURLException;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.httpclient.HttpMethod;
import org.apache.commons.httpclient.methods.ByteArrayRequestEntity;
import org.apache.commons.httpclient.methods.EntityEnclosingMethod;
import org.apache.commons.lang.StringUtils;

public class SignerCalculate implements Constants {
    /**
     * A non-null headers map passed in is modified in place, since the two fixed headers are put
     * into it before it is handed to the request.
     */
    public static Request calculateSinger(URL url, Map<String, String> headers, HttpMethod httpMethod, String ak, String sk) {
        // Signing uses the port-stripped URL, so the endpoint in the signature carries no port
        // when the rules in removePortInUrl drop it.
        url = removePortInUrl(url);
        Request request = new DefaultRequest();
        try {
            request.setEndpoint(url.toURI());
            String urlString = url.toString();
            String parameters = null;
            if (urlString.contains("?")) {
                parameters = urlString.substring(urlString.indexOf("?") + 1);
                Map<String, String> parametersMap = new HashMap<>();
                if (!"".equals(parameters)) {
                    String[] parameterArray = parameters.split("&");
                    for (String p : parameterArray) {
                        // A value that contains '=' is cut at its second '=': "k=a=b" gives key
                        // "k" and value "a".
                        String[] tmp = p.split("=");
                        // Only a pair made of '=' signs alone (e.g. "=") splits to an empty array.
                        // An empty pair from "a&&b" splits to [""] and becomes key "" with value
                        // "".
                        if (tmp.length == 0) {
                            throw new IllegalArgumentException("Invalid url:" + url.toString());
                        }
                        String key = tmp[0];
                        String value = "";
                        // A key with no '=' (e.g. "flag") gets the empty string as its value.
                        if (tmp.length > 1) {
                            value = tmp[1];
                        }
                        // Repeated keys are joined in URL order: "a=1&a=2" stores a -> "1, 2".
                        if (parametersMap.containsKey(key)) {
                            value = parametersMap.get(key) + ", " + value;
                        }
                        parametersMap.put(key, value);
                    }
                    request.setParameters(parametersMap);
                }
            }
        } catch (URISyntaxException e) {
            throw new RuntimeException(e);
        }
        // Enum.valueOf throws IllegalArgumentException if the method name has no matching
        // HttpMethodName constant.
        request.setHttpMethod(HttpMethodName.valueOf(httpMethod.getName()));


        // add sha256 place
        if (null == headers) {
            headers = new HashMap<>();
        }
        // The content-sha256 header is set to a fixed literal, overwriting any value the caller
        // supplied under that key.
        headers.put(CONTENT_SHA256, "SIGNED-METADATA");
        headers.put(ACCESS_KEY_ID, ak);
        request.setHeaders(headers);

        ServerlessSigner signer = new ServerlessSigner();

        // Entity-enclosing methods must carry a ByteArrayRequestEntity here, because the cast
        // below accepts no other entity type. Its bytes become the signed content.
        if (httpMethod instanceof EntityEnclosingMethod) {
            ByteArrayRequestEntity requestEntity = (ByteArrayRequestEntity) ((EntityEnclosingMethod) httpMethod).getRequestEntity();
            request.setContent(new ByteArrayInputStream(requestEntity.getContent()));
        }

        signer.sign(request, new BasicCredentials(ak, sk));
        return request;
    }

    private static URL removePortInUrl(URL origin) {
        int port = origin.getPort();
        if (port == 80 || port == -1 || !origin.toString().contains("https")) {
            return origin;
        } else {
            StringBuilder sb = new StringBuilder(origin.getProtocol());
            sb.append("://").append(origin.getHost()).append(origin.getPath());
            if (!StringUtils.isEmpty(origin.getQuery())) {
                sb.append("?").append(origin.getQuery());
            }
            try {
                return new URL(sb.toString());
            } catch (MalformedURLException e) {
                throw new RuntimeException(e);
            }
        }
    }
}
