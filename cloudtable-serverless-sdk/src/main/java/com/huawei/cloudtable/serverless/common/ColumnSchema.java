/*
 * Holds one column family's name, version and TTL as text for a table creation request, with a
 * toString for logging.
 */
package com.huawei.cloudtable.serverless.common;

/**
 * Column family of a table creation request. Version and TTL are held as strings.
 */
public class ColumnSchema {
    private String name;
    private String version;
    private String ttl;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public String getTtl() {
        return ttl;
    }

    public void setTtl(String ttl) {
        this.ttl = ttl;
    }

    @Override
    public String toString() {
        // Each field is quoted as it stands, so an unset one prints as 'null': name "cf", version
        // "3" and no ttl give ColumnSchema{name='cf', version='3', ttl='null'}.
        final StringBuilder sb = new StringBuilder("ColumnSchema{");
        sb.append("name='").append(name).append('\'');
        sb.append(", version='").append(version).append('\'');
        sb.append(", ttl='").append(ttl).append('\'');
        sb.append('}');
        return sb.toString();
    }
}
