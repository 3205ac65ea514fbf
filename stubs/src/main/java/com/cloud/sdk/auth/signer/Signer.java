/*
 * Stand-in for the cloud SDK's request-signing library (no registry serves it): only the members
 * that this project calls.
 */
package com.cloud.sdk.auth.signer;

import com.cloud.sdk.Request;
import com.cloud.sdk.auth.credentials.BasicCredentials;

public interface Signer {
    /**
     * Adds the date and Authorization headers to the request.
     */
    void sign(Request<?> request, BasicCredentials credentials);
}
