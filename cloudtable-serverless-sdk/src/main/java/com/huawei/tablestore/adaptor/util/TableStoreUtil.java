/*
 * Converts between TableStore model objects and HBase-side values for the serverless adaptor.
 * Multi-column primary keys are joined into one string row key with a separator read from HBase
 * configuration at class load, and are split back using the table's key schemas. Table options and
 * throughput are checked and turned into strings, or read back from an HTableDescriptor, whose
 * Description value is parsed with TableMetaHelper. TableStore filters are mapped to HBase filters
 * for the two kinds that are handled.
 */
package com.huawei.tablestore.adaptor.util;

import com.alicloud.openservices.tablestore.TableStoreException;
import com.alicloud.openservices.tablestore.core.utils.Preconditions;
import com.alicloud.openservices.tablestore.model.CapacityUnit;
import com.alicloud.openservices.tablestore.model.ColumnType;
import com.alicloud.openservices.tablestore.model.ColumnValue;
import com.alicloud.openservices.tablestore.model.DefinedColumnSchema;
import com.alicloud.openservices.tablestore.model.PrimaryKey;
import com.alicloud.openservices.tablestore.model.PrimaryKeyColumn;
import com.alicloud.openservices.tablestore.model.PrimaryKeySchema;
import com.alicloud.openservices.tablestore.model.PrimaryKeyType;
import com.alicloud.openservices.tablestore.model.PrimaryKeyValue;
import com.alicloud.openservices.tablestore.model.ReservedThroughput;
import com.alicloud.openservices.tablestore.model.ReservedThroughputDetails;
import com.alicloud.openservices.tablestore.model.TableMeta;
import com.alicloud.openservices.tablestore.model.TableOptions;
import com.huawei.cloudtable.serverless.common.TableConsts;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

import org.apache.commons.lang.StringUtils;
import org.apache.hadoop.hbase.HBaseConfiguration;
import org.apache.hadoop.hbase.HColumnDescriptor;
import org.apache.hadoop.hbase.HTableDescriptor;
import org.apache.hadoop.hbase.filter.CompareFilter;
import org.apache.hadoop.hbase.filter.Filter;
import org.apache.hadoop.hbase.util.Bytes;

public class TableStoreUtil {

    private static final String PRIMARY_KEY_SEPERATOR = "tablestore.primarykey.seperator";
    private static final String DEFAULT_PRIMARYKEY_SEPERATOR = "_____";
    /**
     * Shared by genRowKey and genPrimaryKey so both directions use the same value; it is set once
     * by the static block and not changed afterwards.
     */
    private static String seperator = DEFAULT_PRIMARYKEY_SEPERATOR;

    static {
        // Falls back to the default when the key is unset; an empty configured value makes class
        // initialization fail, so no method of the class can be used.
        seperator = HBaseConfiguration.create().get(PRIMARY_KEY_SEPERATOR, DEFAULT_PRIMARYKEY_SEPERATOR);
        if (StringUtils.isEmpty(seperator)) {
            throw new RuntimeException("tablestore.primarykey.seperator could not be empty!");
        }
    }

    /**
     * Decodes the bytes as UTF-8 through Bytes.toString and delegates to the string overload.
     */
    public static PrimaryKey genPrimaryKey(byte[] rowKey, PrimaryKeySchema[] keySchemas) {
        return genPrimaryKey(Bytes.toString(rowKey), keySchemas);
    }

    /**
     * Pairs the split parts with the schemas by position. For example, with the default separator
     * and schemas [id STRING, n INTEGER], "a_____5" splits into "a" and "5", giving id="a" and
     * n=5L. A row key with fewer parts than schemas yields fewer columns.
     */
    public static PrimaryKey genPrimaryKey(String rowKey, PrimaryKeySchema[] keySchemas) {
        Preconditions.checkArgument(!StringUtils.isEmpty(rowKey));
        // Pattern.quote makes the separator match literally, so regex characters in a configured
        // value are not treated as syntax. The key splits into at most one part per schema column,
        // empty trailing parts kept, so the last column may hold the separator itself.
        String[] seperateKeys = rowKey.split(Pattern.quote(seperator), keySchemas.length);
        if (0 == seperateKeys.length) {
            throw new IllegalArgumentException("Not a valid TableStore-To-Serverless rowKey!");
        }
        PrimaryKeyValue value;
        List<PrimaryKeyColumn> cols = new ArrayList<PrimaryKeyColumn>();
        int index = 0;
        PrimaryKeySchema keySchema;
        for (String key : seperateKeys) {
            // Each part is re-encoded as UTF-8 so genKeyValue can decode it according to the
            // column type.
            byte[] byteKey = Bytes.toBytes(key);
            keySchema = keySchemas[index++];
            value = genKeyValue(byteKey, keySchema.getType());
            cols.add(new PrimaryKeyColumn(keySchema.getName(), value));
        }
        return new PrimaryKey(cols);
    }

    /**
     * Inverse of genPrimaryKey: values are joined in column order, each followed by the separator,
     * and the last separator is cut off, so "a_____5_____" becomes "a_____5". Returns null for a
     * key with no columns.
     */
    public static String genRowKey(PrimaryKey primaryKey) {
        Preconditions.checkNotNull(primaryKey);
        PrimaryKeyColumn[] primaryKeyColumns = primaryKey.getPrimaryKeyColumns();
        if (null == primaryKeyColumns || 0 == primaryKeyColumns.length)
            return null;
        PrimaryKeyValue value;
        StringBuilder sb = new StringBuilder();
        for (PrimaryKeyColumn col : primaryKeyColumns) {
            value = col.getValue();
            sb.append(convertKeyToString(value)).append(seperator);
        }
        String result = sb.toString();
        return result.substring(0, result.length() - seperator.length());
    }

    /**
     * Renders one key value as text, keeping STRING as is and INTEGER in decimal; any other type
     * throws.
     */
    private static String convertKeyToString(PrimaryKeyValue keyValue) {
        PrimaryKeyType type = keyValue.getType();
        switch (type) {
        case BINARY:
            // One char per byte, so any bytes survive the row key's UTF-8 round trip.
            return new String(keyValue.asBinary(), StandardCharsets.ISO_8859_1);
        case STRING:
            return keyValue.asString();
        case INTEGER:
            return String.valueOf(keyValue.asLong());
        default:
            throw new IllegalArgumentException("Unsupport keyvalue type!");
        }
    }

    /**
     * Reverses convertKeyToString for one part. BINARY re-encodes the text as ISO-8859-1 to
     * recover one byte per char. INTEGER parses decimal text, so "5" gives 5L, while "x" throws
     * NumberFormatException.
     */
    private static PrimaryKeyValue genKeyValue(byte[] data, PrimaryKeyType type) {
        switch (type) {
        case BINARY:
            return PrimaryKeyValue.fromBinary(Bytes.toString(data).getBytes(StandardCharsets.ISO_8859_1));
        case STRING:
            return PrimaryKeyValue.fromString(Bytes.toString(data));
        case INTEGER:
            return PrimaryKeyValue.fromLong(Long.valueOf(Bytes.toString(data)));
        default:
            throw new IllegalArgumentException("Unsupported type!");
        }
    }

    public static String getTableName(TableMeta tableMeta) {
        return tableMeta.getTableName();
    }

    /**
     * Accepts 1 through TableConsts.MAX_VERSION inclusive and returns the value as decimal text;
     * 0, negatives or larger values throw TableStoreException with code OTSParameterInvalid.
     */
    public static String getMaxVersion(TableOptions options) {
        int maxVersion = options.getMaxVersions();
        if (maxVersion <= 0) {
            throw new TableStoreException("Request parameter: maxVersion is invalid!", "OTSParameterInvalid");
        }
        if (maxVersion > Integer.valueOf(TableConsts.MAX_VERSION)) {
            throw new TableStoreException("Request parameter: maxVersion is invalid!", "OTSParameterInvalid");
        }
        return String.valueOf(maxVersion);
    }

    /**
     * Accepts -1 and any non-negative value. Integer.MAX_VALUE maps to TableConsts.FOREVER, and
     * other values are returned as decimal text: 86400 gives "86400", while -5 throws.
     */
    public static String getTtl(TableOptions options) {
        int ttl = options.getTimeToLive();
        if (ttl < 0 && -1 != ttl)// ttl == -1 means never expired
        {
            throw new TableStoreException("Request parameter: TTL is invalid!", "OTSParameterInvalid");
        }
        if (Integer.MAX_VALUE == ttl)
            return TableConsts.FOREVER;
        return String.valueOf(ttl);
    }

    /**
     * Both throughput getters read the reserved CapacityUnit and render one side of it as text.
     */
    public static String getRcuValue(ReservedThroughput throughput) {
        return String.valueOf(throughput.getCapacityUnit().getReadCapacityUnit());
    }

    public static String getWcuValue(ReservedThroughput throughput) {
        return String.valueOf(throughput.getCapacityUnit().getWriteCapacityUnit());
    }

    /**
     * Serializes the meta to JSON text through TableMeta.jsonize.
     */
    public static String genTableMetaDesc(TableMeta tableMeta) {
        StringBuilder builder = new StringBuilder();
        tableMeta.jsonize(builder, " ");
        return builder.toString();
    }

    /**
     * Each FromDesc reader parses the descriptor's Description value anew with its own
     * TableMetaHelper, so that value must be JSON carrying the keys TableMetaHelper reads.
     */
    public static TableMeta getTableMetaFromDesc(HTableDescriptor descriptor) {
        String description = descriptor.getValue("Description");
        TableMetaHelper helper = new TableMetaHelper(description);
        return helper.getTableMeta();
    }

    public static List<PrimaryKeySchema> getPrimaryKeyFromDesc(HTableDescriptor descriptor) {
        String description = descriptor.getValue("Description");
        TableMetaHelper helper = new TableMetaHelper(description);
        return helper.getPrimaryKeySchema();
    }

    public static List<DefinedColumnSchema> getDefinedColumnSchemaFromDesc(HTableDescriptor descriptor) {
        String description = descriptor.getValue("Description");
        TableMetaHelper helper = new TableMetaHelper(description);
        return helper.getDefinedColumnSchema();
    }

    /**
     * Reads TTL and VERSIONS from the first column family only. Both must be integer text, or
     * Integer.parseInt throws NumberFormatException, and a descriptor with no families fails on
     * the array index.
     */
    public static TableOptions getTableOptionsFromDesc(HTableDescriptor descriptor) {
        TableOptions options = new TableOptions();
        HColumnDescriptor desc = descriptor.getColumnFamilies()[0];
        String ttl = desc.getValue("TTL");
        String maxVersion = desc.getValue("VERSIONS");
        options.setTimeToLive(Integer.parseInt(ttl));
        options.setMaxVersions(Integer.parseInt(maxVersion));
        return options;
    }

    public static ReservedThroughputDetails getReservedThroughputDetailsFromDesc(HTableDescriptor descriptor) {
        // Read from RCUMin and WCUMin, where SyncClient stores the reserved throughput. If either is
        // missing or non-numeric, Integer.valueOf throws NumberFormatException.
        String rcu = descriptor.getValue("RCUMin");
        String wcu = descriptor.getValue("WCUMin");
        CapacityUnit capacityUnit = new CapacityUnit();
        capacityUnit.setReadCapacityUnit(Integer.valueOf(rcu));
        capacityUnit.setWriteCapacityUnit(Integer.valueOf(wcu));
        return new ReservedThroughputDetails(capacityUnit, 0, 0);
    }

    /**
     * Maps a TableStore filter to an HBase filter. Pagination keeps its limit and offset. A single
     * column value filter must compare a STRING value and is bound to column family "f", with the
     * value given as UTF-8 bytes. Composite and all other filter types throw
     * IllegalArgumentException.
     */
    public static Filter genServerlessFilter(com.alicloud.openservices.tablestore.model.filter.Filter filter) {
        Filter res = null;
        if (filter instanceof com.alicloud.openservices.tablestore.model.filter.ColumnPaginationFilter) {
            com.alicloud.openservices.tablestore.model.filter.ColumnPaginationFilter columnPaginationFilter = (com.alicloud.openservices.tablestore.model.filter.ColumnPaginationFilter) filter;
            res = new org.apache.hadoop.hbase.filter.ColumnPaginationFilter(columnPaginationFilter.getLimit(), columnPaginationFilter.getOffset());
        } else if (filter instanceof com.alicloud.openservices.tablestore.model.filter.SingleColumnValueFilter) {
            com.alicloud.openservices.tablestore.model.filter.SingleColumnValueFilter columnValueFilter = (com.alicloud.openservices.tablestore.model.filter.SingleColumnValueFilter) filter;
            ColumnValue columnValue = columnValueFilter.getColumnValue();
            Preconditions.checkArgument(ColumnType.STRING == columnValue.getType());
            res = new org.apache.hadoop.hbase.filter.SingleColumnValueFilter(Bytes.toBytes("f"), Bytes.toBytes(columnValueFilter.getColumnName()),
                    getServerlessOp(columnValueFilter.getOperator()), Bytes.toBytes(columnValue.asString()));
        } else if (filter instanceof com.alicloud.openservices.tablestore.model.filter.CompositeColumnValueFilter) {
            throw new IllegalArgumentException("SDK does not support this filter type now! filterType:" + filter.getClass().getSimpleName());
        } else {
            throw new IllegalArgumentException("SDK does not support this filter type now! filterType:" + filter.getClass().getSimpleName());
        }
        return res;
    }

    /**
     * Maps each TableStore comparison to the HBase CompareOp with the same meaning, for example
     * LESS_EQUAL to LESS_OR_EQUAL.
     */
    private static CompareFilter.CompareOp getServerlessOp(com.alicloud.openservices.tablestore.model.filter.SingleColumnValueFilter.CompareOperator compareOperator) {
        switch (compareOperator) {
        case EQUAL:
            return CompareFilter.CompareOp.EQUAL;
        case LESS_THAN:
            return CompareFilter.CompareOp.LESS;
        case LESS_EQUAL:
            return CompareFilter.CompareOp.LESS_OR_EQUAL;
        case GREATER_THAN:
            return CompareFilter.CompareOp.GREATER;
        case GREATER_EQUAL:
            return CompareFilter.CompareOp.GREATER_OR_EQUAL;
        case NOT_EQUAL:
            return CompareFilter.CompareOp.NOT_EQUAL;
        default:
            throw new IllegalArgumentException("Unsupported compareOperator:" + compareOperator.toString());
        }
    }
}
