/*
 * Stand-in for the cloud SDK's request-signing library (no registry serves it): only the members
 * that this project calls.
 */
package com.cloud.sdk.http;

public enum HttpMethodName {
    GET, POST, PUT, DELETE
}
