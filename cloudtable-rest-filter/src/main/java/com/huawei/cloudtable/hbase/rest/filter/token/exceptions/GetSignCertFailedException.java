package com.huawei.cloudtable.hbase.rest.filter.token.exceptions;

/**
 * No IAM endpoint returned its signing certificate.
 */
public class GetSignCertFailedException extends Exception {
    private static final long serialVersionUID = 1L;

    public GetSignCertFailedException(String message) {
        super(message);
    }
}
