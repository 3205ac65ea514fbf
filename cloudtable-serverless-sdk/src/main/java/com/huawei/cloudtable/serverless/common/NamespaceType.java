package com.huawei.cloudtable.serverless.common;

/**
 * Namespace type, written under the "Type" property. toString() gives the same text as getType(),
 * so a type written either way is recognised the other way.
 */
public enum NamespaceType {
    PERFORMANCE("PERFORMANCE"),
    CAPACITY("CAPACITY");

    private final String type;

    NamespaceType(String type) {
        this.type = type;
    }

    public String getType() {
        return type;
    }

    @Override
    public String toString() {
        return type;
    }
}
