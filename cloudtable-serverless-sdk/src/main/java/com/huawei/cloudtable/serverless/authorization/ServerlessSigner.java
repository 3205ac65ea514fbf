/*
 * Subclasses the SDK's DefaultSigner so callers can reach its content-hash calculation through a
 * public method that rejects a null request.
 */
package com.huawei.cloudtable.serverless.authorization;

import com.cloud.sdk.Request;
import com.cloud.sdk.auth.signer.DefaultSigner;

public class ServerlessSigner extends DefaultSigner {
    /**
     * Calculates the content hash of the given request.
     */
    public String calcContentHash(Request<?> request) {
        if (null == request) {
            throw new IllegalArgumentException("Invalid request!");
        }
        return calculateContentHash(request);
    }
}
