/*
 * String keys and default values for table and namespace properties. They cover the default
 * namespace name, capacity and pre-split keys that parallel CreateTableReq's fields, the bucket
 * path, backup policy and method keys, TTL and version settings, a default column family, and two
 * separators. All members are static final Strings.
 */
package com.huawei.cloudtable.serverless.common;

public class TableConsts {
    public final static String NAMESPACE_DEFAULT_NAME = "default";

    public final static String NAMESPACE_TYPE = "Type";

    public final static String DESCRIPTION = "Description";

    public final static String RCU_MIN = "RCUMin";

    public final static String RCU_MAX = "RCUMax";

    public final static String WCU_MIN = "WCUMin";

    public final static String WCU_MAX = "WCUMax";

    public final static String ROWKEY_HASH_START_INDEX = "PreSplitStartIndex";

    public final static String ROWKEY_HASH_END_INDEX = "PreSplitEndIndex";

    public final static String ROWKEY_HASH_START_CHAR = "PreSplitStartChar";

    public final static String ROWKEY_HASH_END_CHAR = "PreSplitEndChar";

    /**
     * This is the only key that starts with a lowercase letter, unlike the capitalized keys around
     * it.
     */
    public final static String S3_BUCKET_PATH = "s3BucketPath";

    public final static String BACKUP_POLICY = "BackupPolicy";

    public final static String METHOD = "Method";

    public final static String TTL = "TTL";

    /**
     * This key is fully uppercase, unlike the mixed-case keys above it.
     */
    public final static String VERSIONS = "VERSIONS";

    public final static String CREATE_TIME = "CreateTime";

    /**
     * FOREVER, DEFAULT_VERSION and MAX_VERSION are numbers held as strings, so they must be parsed
     * before any numeric comparison.
     */
    public final static String FOREVER = "-1";

    public final static String DEFAULT_VERSION = "1";

    public final static String MAX_VERSION = "3";

    public final static String DEFAULT_COLUMN_FAMILY = "f";

    /**
     * Both separators are single characters with no regex meaning, so they can be passed straight
     * to String.split.
     */
    public final static String SEPARATOR_COMMA = ",";

    public final static String SEPARATOR_COLON = ":";

}
