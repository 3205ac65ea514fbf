/*
 * The request holds the caller's properties map itself, not a copy, so later changes to that map
 * also show through getProperties.
 */
package com.huawei.cloudtable.serverless.common;

import java.util.Map;

/**
 * Namespace creation request: a name and its properties ("Type", "Description").
 */
public class CreateNamespaceReq {
    private String name;
    private Map<String, String> properties;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public Map<String, String> getProperties() {
        return properties;
    }

    public void setProperties(Map<String, String> properties) {
        this.properties = properties;
    }
}
