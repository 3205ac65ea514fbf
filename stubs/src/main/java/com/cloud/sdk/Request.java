/*
 * Stand-in for the cloud SDK's request-signing library (no registry serves it): only the members
 * that this project calls.
 */
package com.cloud.sdk;

import com.cloud.sdk.http.HttpMethodName;

import java.io.InputStream;
import java.net.URI;
import java.util.Map;

/**
 * A request to be signed: endpoint, method, query parameters, headers and body.
 *
 * @param <T> the original request type
 */
public interface Request<T> {
    void setEndpoint(URI endpoint);

    URI getEndpoint();

    void setParameters(Map<String, String> parameters);

    Map<String, String> getParameters();

    void setHttpMethod(HttpMethodName httpMethod);

    HttpMethodName getHttpMethod();

    void setHeaders(Map<String, String> headers);

    Map<String, String> getHeaders();

    void setContent(InputStream content);

    InputStream getContent();
}
