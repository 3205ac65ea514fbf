/*
 * Stand-in for the cloud SDK's request-signing library (no registry serves it): only the members
 * that this project calls.
 */
package com.cloud.sdk.auth.credentials;

/**
 * An access key and its secret key.
 */
public class BasicCredentials {
    private final String accessKeyId;
    private final String secretKey;

    public BasicCredentials(String accessKeyId, String secretKey) {
        this.accessKeyId = accessKeyId;
        this.secretKey = secretKey;
    }

    public String getAccessKeyId() {
        return accessKeyId;
    }

    public String getSecretKey() {
        return secretKey;
    }
}
