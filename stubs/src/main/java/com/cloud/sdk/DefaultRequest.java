/*
 * Stand-in for the cloud SDK's request-signing library (no registry serves it): only the members
 * that this project calls.
 */
package com.cloud.sdk;

import com.cloud.sdk.http.HttpMethodName;

import java.io.InputStream;
import java.net.URI;
import java.util.HashMap;
import java.util.Map;

public class DefaultRequest<T> implements Request<T> {
    private URI endpoint;
    private Map<String, String> parameters = new HashMap<>();
    private HttpMethodName httpMethod = HttpMethodName.GET;
    private Map<String, String> headers = new HashMap<>();
    private InputStream content;

    @Override
    public void setEndpoint(URI endpoint) {
        this.endpoint = endpoint;
    }

    @Override
    public URI getEndpoint() {
        return endpoint;
    }

    @Override
    public void setParameters(Map<String, String> parameters) {
        this.parameters = parameters;
    }

    @Override
    public Map<String, String> getParameters() {
        return parameters;
    }

    @Override
    public void setHttpMethod(HttpMethodName httpMethod) {
        this.httpMethod = httpMethod;
    }

    @Override
    public HttpMethodName getHttpMethod() {
        return httpMethod;
    }

    @Override
    public void setHeaders(Map<String, String> headers) {
        this.headers = headers;
    }

    @Override
    public Map<String, String> getHeaders() {
        return headers;
    }

    @Override
    public void setContent(InputStream content) {
        this.content = content;
    }

    @Override
    public InputStream getContent() {
        return content;
    }
}
