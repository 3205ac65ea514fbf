/*
 * Mutable bean holding the parameters for creating a table: name, column schemas, read and write
 * capacity bounds, pre-split settings, description, bucket path, backup policy and HTTP method.
 * Every value except the column schema list and policy is kept as a String. Setters store whatever
 * they are given with no validation or copying, and method starts as POST. toString renders all
 * fourteen fields followed by Object's default representation.
 */
package com.huawei.cloudtable.serverless.common;

import java.util.List;

public class CreateTableReq {
    private String name;
    /**
     * Stays null until set. The getter and setter pass the list reference through, so changes the
     * caller makes to the list also affect this request.
     */
    private List<ColumnSchema> columnSchemas;
    /**
     * The four capacity bounds are plain strings that are never parsed or range-checked here, so
     * any text, including empty or non-numeric values, is accepted.
     */
    private String rcuMax;
    private String rcuMin;
    private String wcuMax;
    private String wcuMin;
    /**
     * The pre-split index and character bounds are likewise unvalidated strings. Nothing here
     * checks that the start values precede the end values.
     */
    private String preSplitStartIndex;
    private String preSplitEndIndex;
    private String preSplitStartChar;
    private String preSplitEndChar;
    private String description;
    private String s3BucketPath;
    /**
     * Held by reference and null unless set. TableBackupPolicy supplies its own defaults once an
     * instance is created.
     */
    private TableBackupPolicy policy;
    /**
     * This is the only field with a non-null initial value. setMethod accepts any string,
     * including PUT from Constants.
     */
    private String method = Constants.REQUEST_METHOD_POST;

    /**
     * Leaves every field null except method, which keeps its POST default.
     */
    public CreateTableReq() {
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public List<ColumnSchema> getColumnSchemas() {
        return columnSchemas;
    }

    public void setColumnSchemas(List<ColumnSchema> columnSchemas) {
        this.columnSchemas = columnSchemas;
    }

    public String getRcuMax() {
        return rcuMax;
    }

    public void setRcuMax(String rcuMax) {
        this.rcuMax = rcuMax;
    }

    public String getRcuMin() {
        return rcuMin;
    }

    public void setRcuMin(String rcuMin) {
        this.rcuMin = rcuMin;
    }

    public String getWcuMax() {
        return wcuMax;
    }

    public void setWcuMax(String wcuMax) {
        this.wcuMax = wcuMax;
    }

    public String getWcuMin() {
        return wcuMin;
    }

    public void setWcuMin(String wcuMin) {
        this.wcuMin = wcuMin;
    }

    public String getPreSplitStartIndex() {
        return preSplitStartIndex;
    }

    public void setPreSplitStartIndex(String preSplitStartIndex) {
        this.preSplitStartIndex = preSplitStartIndex;
    }

    public String getPreSplitEndIndex() {
        return preSplitEndIndex;
    }

    public void setPreSplitEndIndex(String preSplitEndIndex) {
        this.preSplitEndIndex = preSplitEndIndex;
    }

    public String getPreSplitStartChar() {
        return preSplitStartChar;
    }

    public void setPreSplitStartChar(String preSplitStartChar) {
        this.preSplitStartChar = preSplitStartChar;
    }

    public String getPreSplitEndChar() {
        return preSplitEndChar;
    }

    public void setPreSplitEndChar(String preSplitEndChar) {
        this.preSplitEndChar = preSplitEndChar;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getS3BucketPath() {
        return s3BucketPath;
    }

    public void setS3BucketPath(String s3BucketPath) {
        this.s3BucketPath = s3BucketPath;
    }

    public TableBackupPolicy getPolicy() {
        return policy;
    }

    public void setPolicy(TableBackupPolicy policy) {
        this.policy = policy;
    }

    public String getMethod() {
        return method;
    }

    public void setMethod(String method) {
        this.method = method;
    }

    /**
     * String fields are wrapped in single quotes, while columnSchemas, policy and method are not.
     * For example, name "t1" renders as name='t1', and an unset policy renders as policy=null.
     */
    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder("CreateTableReq{");
        sb.append("name='").append(name).append('\'');
        sb.append(", columnSchemas=").append(columnSchemas);
        sb.append(", rcuMax='").append(rcuMax).append('\'');
        sb.append(", rcuMin='").append(rcuMin).append('\'');
        sb.append(", wcuMax='").append(wcuMax).append('\'');
        sb.append(", wcuMin='").append(wcuMin).append('\'');
        sb.append(", preSplitStartIndex='").append(preSplitStartIndex).append('\'');
        sb.append(", preSplitEndIndex='").append(preSplitEndIndex).append('\'');
        sb.append(", preSplitStartChar='").append(preSplitStartChar).append('\'');
        sb.append(", preSplitEndChar='").append(preSplitEndChar).append('\'');
        sb.append(", description='").append(description).append('\'');
        sb.append(", s3BucketPath='").append(s3BucketPath).append('\'');
        sb.append(", policy=").append(policy);
        sb.append(", method=").append(method);
        // super.toString() appends the class name, '@' and a hexadecimal hash code directly after
        // the closing brace.
        sb.append('}').append(super.toString());
        return sb.toString();
    }
}
