/*
 * Unit tests of TableStoreUtil conversions, with no service involved. They cover a primary key
 * turned into a row-key string and back, a TableMeta stored in an HTableDescriptor "Description"
 * value and read back, and the checks on TTL, max versions and filter values.
 */
package com.huawei.tablestore.adaptor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.alicloud.openservices.tablestore.TableStoreException;
import com.alicloud.openservices.tablestore.model.ColumnValue;
import com.alicloud.openservices.tablestore.model.DefinedColumnSchema;
import com.alicloud.openservices.tablestore.model.DefinedColumnType;
import com.alicloud.openservices.tablestore.model.PrimaryKey;
import com.alicloud.openservices.tablestore.model.PrimaryKeyBuilder;
import com.alicloud.openservices.tablestore.model.PrimaryKeySchema;
import com.alicloud.openservices.tablestore.model.PrimaryKeyType;
import com.alicloud.openservices.tablestore.model.PrimaryKeyValue;
import com.alicloud.openservices.tablestore.model.TableMeta;
import com.alicloud.openservices.tablestore.model.TableOptions;
import com.alicloud.openservices.tablestore.model.filter.SingleColumnValueFilter;
import com.huawei.tablestore.adaptor.util.TableStoreUtil;

import org.apache.hadoop.hbase.HTableDescriptor;
import org.apache.hadoop.hbase.TableName;
import org.apache.hadoop.hbase.util.Bytes;
import org.junit.Test;

public class TableStoreUtilTest {

    @Test
    public void rowKeyAndPrimaryKeyRoundTrip() {
        PrimaryKeySchema[] schemas = {new PrimaryKeySchema("pk0", PrimaryKeyType.STRING),
            new PrimaryKeySchema("pk1", PrimaryKeyType.INTEGER)};
        PrimaryKey key = PrimaryKeyBuilder.createPrimaryKeyBuilder()
            .addPrimaryKeyColumn("pk0", PrimaryKeyValue.fromString("a"))
            .addPrimaryKeyColumn("pk1", PrimaryKeyValue.fromLong(5)).build();
        // The row key is the string form of both key parts. genPrimaryKey splits it again and uses
        // the schemas to type each part.
        String rowKey = TableStoreUtil.genRowKey(key);
        assertEquals(key, TableStoreUtil.genPrimaryKey(rowKey, schemas));
        try {
            // Swapping the digit 5 for "x" breaks the INTEGER part, so parsing must throw
            // NumberFormatException.
            TableStoreUtil.genPrimaryKey(rowKey.replace("5", "x"), schemas);
            fail();
        } catch (NumberFormatException expected) {
            // an INTEGER part must be numeric
        }

        PrimaryKeySchema[] binary = {new PrimaryKeySchema("pk0", PrimaryKeyType.BINARY)};
        // Arbitrary bytes, including a zero byte and bytes above 0x7f, so the BINARY round trip
        // cannot rely on plain ASCII.
        PrimaryKey bytes = PrimaryKeyBuilder.createPrimaryKeyBuilder()
            .addPrimaryKeyColumn("pk0", PrimaryKeyValue.fromBinary(new byte[] {(byte) 0xff, 0, (byte) 0xc3})).build();
        // The row-key string is turned into bytes with Bytes.toBytes, and the byte[] overload of
        // genPrimaryKey must recover the original bytes.
        assertEquals(bytes, TableStoreUtil.genPrimaryKey(Bytes.toBytes(TableStoreUtil.genRowKey(bytes)), binary));
    }

    @Test
    public void tableMetaSurvivesTheDescription() {
        TableMeta meta = new TableMeta("t1");
        meta.addPrimaryKeyColumn(new PrimaryKeySchema("pk0", PrimaryKeyType.STRING));
        meta.addPrimaryKeyColumn(new PrimaryKeySchema("pk1", PrimaryKeyType.INTEGER));
        meta.addDefinedColumn(new DefinedColumnSchema("c1", DefinedColumnType.INTEGER));
        HTableDescriptor desc = new HTableDescriptor(TableName.valueOf("t1"));
        // The meta is stored under the "Description" key, which is where getTableMetaFromDesc
        // reads it.
        desc.setValue("Description", TableStoreUtil.genTableMetaDesc(meta));

        TableMeta back = TableStoreUtil.getTableMetaFromDesc(desc);
        assertEquals("t1", back.getTableName());
        assertEquals(meta.getPrimaryKeyList(), back.getPrimaryKeyList());
        assertEquals(meta.getDefinedColumnsList(), back.getDefinedColumnsList());
    }

    @Test
    public void optionsAndFiltersFollowTheRules() {
        // A TTL of Integer.MAX_VALUE must be reported as "-1".
        assertEquals("-1", TableStoreUtil.getTtl(new TableOptions(Integer.MAX_VALUE, 1)));
        try {
            // Max versions of 4 is rejected, and the error code must be OTSParameterInvalid.
            TableStoreUtil.getMaxVersion(new TableOptions(-1, 4));
            fail();
        } catch (TableStoreException e) {
            assertEquals("OTSParameterInvalid", e.getErrorCode());
        }
        try {
            // A filter on a LONG value must be refused before translation.
            TableStoreUtil.genServerlessFilter(new SingleColumnValueFilter("c",
                SingleColumnValueFilter.CompareOperator.EQUAL, ColumnValue.fromLong(1)));
            fail();
        } catch (IllegalArgumentException expected) {
            // only STRING values are translated
        }
    }
}
