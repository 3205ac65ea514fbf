/*
 * Checked exception for failures of the serverless REST client; its four constructors pass a
 * message, a cause, both or neither straight to Exception.
 */
package com.huawei.cloudtable.serverless.exception;

/**
 * Serverless rest client exception.
 */
public class ServerlessRestClientException extends Exception {

    public ServerlessRestClientException(String message) {
        super(message);
    }

    public ServerlessRestClientException() {
        super();
    }

    public ServerlessRestClientException(String message, Throwable cause) {
        super(message, cause);
    }

    public ServerlessRestClientException(final Throwable cause) {
        super(cause);
    }
}
