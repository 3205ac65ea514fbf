package com.huawei.cloudtable.hbase.rest.filter.token.exceptions;

/**
 * A failure while resolving a token or talking to IAM; its cause tells what went wrong.
 */
public class CloudTableException extends Exception {
    private static final long serialVersionUID = 1L;

    public CloudTableException(String message) {
        super(message);
    }

    public CloudTableException(String message, Throwable cause) {
        super(message, cause);
    }

    public CloudTableException(Throwable cause) {
        super(cause);
    }
}
