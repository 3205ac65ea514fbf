package com.huawei.cloudtable.serverless.common.util;

public class TableNameUtils {

    /**
     * 标准表名：namespace:tablename
     * 例如： standardName = "mytable" tableName = "mytable"
     * <p>
     * standardName = "namespace1:mytable" tableName = "mytable"
     * <p>
     *
     * @param name the table name
     * @return the pure Table Name (without namespace name)
     */
    public static String parseTableName(String name) {
        // Splits at the first colon only, so "ns:a:b" gives "a:b"; the result is trimmed.
        if (null == name) {
            return null;
        }
        String tableName = name;
        int index = name.indexOf(":");
        if (-1 != index) {
            tableName = name.substring(index + 1);
        }
        return tableName.trim();
    }

    /**
     * 标准表名：namespace:tablename
     * 例如：standardName = "namespace1:mytable"  namespaceName = "namespace1"
     * standardName = "namespace2:mytable" namespaceName = "namespace2"
     *
     * @param name the table name
     * @return the namespace name part of the table name
     */
    public static String parseNamespaceName(String name) {
        if (null == name) {
            return null;
        }
        String namespaceName = "default";
        int idx = name.indexOf(":");
        if (-1 != idx) {
            namespaceName = name.substring(0, idx);
        }
        return namespaceName.trim();
    }

    /**
     * 标准表名：namespace:tablename
     * 例如： namespace = "default" tableName = "mytable" standardName = "mytable"
     * <p>
     * namespace = "namespace1" tableName = "mytable" standardName = "namespace1:mytable"
     *
     * @param namespaceName the table namespace
     * @param tableName the pure Table Name (without namespace name)
     * @return the updated table name include namespace
     */
    public static String generateStandardName(String namespaceName, String tableName) {
        // A name that already holds a namespace is returned as given and is not trimmed;
        // namespaceName is ignored here.
        if (tableName.contains(":")) {
            return tableName;
        }
        // Only the exact lowercase "default" is left off; "Default" and "mytable" give
        // "Default:mytable".
        if ("default".equals(namespaceName)) {
            return tableName;
        } else {
            return namespaceName + ":" + tableName;
        }
    }
}
