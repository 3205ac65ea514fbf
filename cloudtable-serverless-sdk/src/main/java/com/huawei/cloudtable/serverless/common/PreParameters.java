/*
 * Plain mutable holder with no checks: each String field stays null and https stays false until
 * its setter is called. The getters return the stored values directly, and nothing here ties one
 * field to another.
 */
package com.huawei.cloudtable.serverless.common;

/**
 * The settings that PreParametersUtils reads from the examples' properties file.
 */
public class PreParameters {
    private String tableName;
    private String namespaceName;
    private String standardName;
    private String host;
    private String projectId;
    /**
     * Whether the client should use HTTPS; false unless set.
     */
    private boolean https;
    /**
     * Kept as free text; nothing here matches it against the AuthType values.
     */
    private String authType;
    /**
     * ak, sk and token sit side by side, and this class neither requires any of them nor links
     * them to authType.
     */
    private String ak;
    private String sk;
    private String token;

    public String getTableName() {
        return tableName;
    }

    public void setTableName(String tableName) {
        this.tableName = tableName;
    }

    public String getNamespaceName() {
        return namespaceName;
    }

    public void setNamespaceName(String namespaceName) {
        this.namespaceName = namespaceName;
    }

    public String getStandardName() {
        return standardName;
    }

    public void setStandardName(String standardName) {
        this.standardName = standardName;
    }

    public String getHost() {
        return host;
    }

    public void setHost(String host) {
        this.host = host;
    }

    public String getProjectId() {
        return projectId;
    }

    public void setProjectId(String projectId) {
        this.projectId = projectId;
    }

    public boolean isHttps() {
        return https;
    }

    public void setHttps(boolean https) {
        this.https = https;
    }

    public String getAuthType() {
        return authType;
    }

    public void setAuthType(String authType) {
        this.authType = authType;
    }

    public String getAk() {
        return ak;
    }

    public void setAk(String ak) {
        this.ak = ak;
    }

    public String getSk() {
        return sk;
    }

    public void setSk(String sk) {
        this.sk = sk;
    }

    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }
}
