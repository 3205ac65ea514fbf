/*
 * Integration tests of SyncClient against the fixture's service. The class rule wraps @BeforeClass
 * and @AfterClass, so the service is up before table "rt" is created and seeded and still up when
 * the table is deleted. Every test shares the static client and the three seeded rows. The DDL and
 * DML tests instead run the example programs through main, using the params file the fixture
 * writes, and check their log or stdout.
 */
package com.huawei.tablestore.adaptor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.alicloud.openservices.tablestore.model.BatchGetRowRequest;
import com.alicloud.openservices.tablestore.model.BatchGetRowResponse;
import com.alicloud.openservices.tablestore.model.CapacityUnit;
import com.alicloud.openservices.tablestore.model.Column;
import com.alicloud.openservices.tablestore.model.ColumnValue;
import com.alicloud.openservices.tablestore.model.CreateTableRequest;
import com.alicloud.openservices.tablestore.model.DefinedColumnSchema;
import com.alicloud.openservices.tablestore.model.DefinedColumnType;
import com.alicloud.openservices.tablestore.model.DeleteTableRequest;
import com.alicloud.openservices.tablestore.model.DescribeTableRequest;
import com.alicloud.openservices.tablestore.model.GetRangeRequest;
import com.alicloud.openservices.tablestore.model.GetRowRequest;
import com.alicloud.openservices.tablestore.model.MultiRowQueryCriteria;
import com.alicloud.openservices.tablestore.model.PrimaryKey;
import com.alicloud.openservices.tablestore.model.PrimaryKeyBuilder;
import com.alicloud.openservices.tablestore.model.PrimaryKeySchema;
import com.alicloud.openservices.tablestore.model.PrimaryKeyType;
import com.alicloud.openservices.tablestore.model.PrimaryKeyValue;
import com.alicloud.openservices.tablestore.model.PutRowRequest;
import com.alicloud.openservices.tablestore.model.RangeRowQueryCriteria;
import com.alicloud.openservices.tablestore.model.ReservedThroughput;
import com.alicloud.openservices.tablestore.model.Row;
import com.alicloud.openservices.tablestore.model.RowPutChange;
import com.alicloud.openservices.tablestore.model.RowUpdateChange;
import com.alicloud.openservices.tablestore.model.SingleRowQueryCriteria;
import com.alicloud.openservices.tablestore.model.TableMeta;
import com.alicloud.openservices.tablestore.model.TableOptions;
import com.alicloud.openservices.tablestore.model.UpdateRowRequest;
import com.alicloud.openservices.tablestore.model.UpdateTableRequest;
import com.alicloud.openservices.tablestore.model.filter.ColumnPaginationFilter;
import com.alicloud.openservices.tablestore.model.filter.SingleColumnValueFilter;
import com.huawei.cloudtable.serverless.ServiceFixture;
import com.huawei.tablestore.adaptor.example.TableStoreDdlExample;
import com.huawei.tablestore.adaptor.example.TableStoreDmlExample;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.List;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;

public class SyncClientTest {
    /**
     * As a class rule, the fixture's before() runs ahead of createTable and its after() runs after
     * deleteTable.
     */
    @ClassRule
    public static final ServiceFixture FIXTURE = new ServiceFixture();

    private static SyncClient client;

    private static SyncClient newClient() {
        // The third argument, "tsns", shows up as the prefix of the table names that listTable
        // returns (see the "tsns:rt" check below).
        return new SyncClient(FIXTURE.host(), ServiceFixture.TOKEN, "tsns", ServiceFixture.PROJECT, false);
    }

    /**
     * Builds keys that match rt's schema: pk0 is a STRING and pk1 is an INTEGER.
     */
    private static PrimaryKey key(String first, long second) {
        return PrimaryKeyBuilder.createPrimaryKeyBuilder()
            .addPrimaryKeyColumn("pk0", PrimaryKeyValue.fromString(first))
            .addPrimaryKeyColumn("pk1", PrimaryKeyValue.fromLong(second)).build();
    }

    /**
     * Arguments come in name/value pairs, all stored as strings; for example ("c1","x","c2","y")
     * adds two columns. An odd count throws ArrayIndexOutOfBoundsException on the missing value.
     */
    private static void put(PrimaryKey key, String... columnsAndValues) {
        RowPutChange change = new RowPutChange("rt", key);
        for (int i = 0; i < columnsAndValues.length; i += 2) {
            change.addColumn(new Column(columnsAndValues[i], ColumnValue.fromString(columnsAndValues[i + 1])));
        }
        client.putRow(new PutRowRequest(change));
    }

    /**
     * The start key is inclusive and the end key exclusive, and one version is read. A limit of 0
     * or less and a null filter both leave the criteria unset.
     */
    private static List<Row> range(PrimaryKey start, PrimaryKey end, int limit,
        com.alicloud.openservices.tablestore.model.filter.Filter filter) {
        RangeRowQueryCriteria criteria = new RangeRowQueryCriteria("rt");
        criteria.setInclusiveStartPrimaryKey(start);
        criteria.setExclusiveEndPrimaryKey(end);
        criteria.setMaxVersions(1);
        if (limit > 0) {
            criteria.setLimit(limit);
        }
        if (filter != null) {
            criteria.setFilter(filter);
        }
        return client.getRange(new GetRangeRequest(criteria)).getRows();
    }

    @BeforeClass
    public static void createTable() {
        client = newClient();
        TableMeta meta = new TableMeta("rt");
        meta.addPrimaryKeyColumn(new PrimaryKeySchema("pk0", PrimaryKeyType.STRING));
        meta.addPrimaryKeyColumn(new PrimaryKeySchema("pk1", PrimaryKeyType.INTEGER));
        meta.addDefinedColumn(new DefinedColumnSchema("c1", DefinedColumnType.STRING));
        // TTL -1 and max versions 1. The reserved throughput of read 7, write 8 is what the update
        // test later expects describeTable to still report.
        client.createTable(new CreateTableRequest(meta, new TableOptions(-1, 1), new ReservedThroughput(7, 8)));
        // Seed data shared by every test: a/1 has c1=x and c2=y, b/2 has c1=z, c2=w and c3=v, and
        // c/3 has only c1=x.
        put(key("a", 1), "c1", "x", "c2", "y");
        put(key("b", 2), "c1", "z", "c2", "w", "c3", "v");
        put(key("c", 3), "c1", "x");
    }

    @AfterClass
    public static void deleteTable() {
        client.deleteTable(new DeleteTableRequest("rt"));
        client.shutdown();
    }

    @Test
    public void ddlExampleCreatesDescribesUpdatesAndDeletes() throws Exception {
        // Restores the default params, so a file changed earlier cannot change what the example
        // reads.
        FIXTURE.writeParams("AKSK", ServiceFixture.SK, "false", FIXTURE.host());
        // Discards earlier log text, so the checks below see only what the example logged.
        FIXTURE.takeLog();
        TableStoreDdlExample.main(new String[0]);
        String log = FIXTURE.takeLog();
        // Both option lines must appear, MaxVersions 1 and MaxVersions 2, but their order is not
        // checked.
        assertTrue(log, log.contains("TTL: -1, MaxVersions: 1, RCU: 1000, WCU: 1000."));
        assertTrue(log, log.contains("TTL: -1, MaxVersions: 2, RCU: 1000, WCU: 1000."));
        assertTrue(log, log.contains("Delete table t1 over."));
        assertFalse(log, log.contains("ERROR"));
    }

    @Test
    public void dmlExampleReadsBackWhatItWrote() throws Exception {
        FIXTURE.writeParams("AKSK", ServiceFixture.SK, "false", FIXTURE.host());
        // The example prints to System.out, so it is swapped for a buffer and put back in finally
        // even if main throws.
        PrintStream stdout = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        System.setOut(new PrintStream(printed, true, "UTF-8"));
        try {
            TableStoreDmlExample.main(new String[0]);
        } finally {
            System.setOut(stdout);
        }
        String out = printed.toString("UTF-8");
        assertTrue(out, out.contains("[PrimaryKey:]CellNumber:123, StartTime:123"));
        assertTrue(out, out.contains("(Name:Col1,Value:1000,"));
        // The slice lies between the two markers. If either marker is missing, indexOf gives -1
        // and substring throws instead of the assertions failing.
        String batch = out.substring(out.indexOf("batchGetRows result"), out.indexOf("getRange result"));
        assertTrue(batch, batch.contains("rowKey:30_____30\tname:Col0\tvalue:colValue0"));
        assertTrue(batch, batch.contains("rowKey:70_____70"));
        assertFalse(batch, batch.contains("Col2"));
        assertTrue(out, out.substring(out.indexOf("getRange result")).contains("rowKey:7_____7"));
        // This message arrives through the logger, not stdout, so it is read from the fixture's
        // log.
        assertTrue(FIXTURE.takeLog().contains("Everything completed!"));
    }

    @Test
    public void rangeFiltersLetThroughWhatHBaseFiltersDo() {
        // Over a..z only a/1 and c/3 have c1 equal to "x"; b/2 (c1=z) is dropped, and the two
        // results come back in key order.
        List<Row> matching = range(key("a", 0), key("z", 0), 0, new SingleColumnValueFilter("c1",
            SingleColumnValueFilter.CompareOperator.EQUAL, ColumnValue.fromString("x")));
        assertEquals(2, matching.size());
        assertEquals(key("a", 1), matching.get(0).getPrimaryKey());
        assertEquals(key("c", 3), matching.get(1).getPrimaryKey());

        // The filter is ColumnPaginationFilter(limit 1, offset 1). The first row from b/0 onward
        // is b/2, with columns c1, c2 and c3, so skipping one and taking one leaves only c2.
        List<Row> paged = range(key("b", 0), key("z", 0), 0, new ColumnPaginationFilter(1, 1));
        assertEquals(1, paged.get(0).getColumns().length);
        assertEquals("c2", paged.get(0).getColumns()[0].getName());
    }

    @Test
    public void batchedScanMergesOneRowsPieces() {
        // The range b/0 up to c/0 (exclusive) holds only b/2. Even with a limit of 1, the row must
        // come back with all three of its columns.
        List<Row> rows = range(key("b", 0), key("c", 0), 1, null);
        assertEquals(1, rows.size());
        assertEquals(3, rows.get(0).getColumns().length);
        assertEquals("v", rows.get(0).getLatestColumn("c3").getValue().asString());
    }

    @Test
    public void batchGetKeepsTheIndexOfARowNotFound() {
        // Index 0 is a/1, index 1 is a key never written, and index 2 is c/3. The missing key must
        // be reported as failed with index 1.
        MultiRowQueryCriteria criteria = new MultiRowQueryCriteria("rt");
        criteria.addRow(key("a", 1));
        criteria.addRow(key("nope", 9));
        criteria.addRow(key("c", 3));
        criteria.setMaxVersions(1);
        // Only c1 is requested, which is why each row that is found must carry exactly one column.
        criteria.addColumnsToGet("c1");
        BatchGetRowRequest request = new BatchGetRowRequest();
        request.addMultiRowQueryCriteria(criteria);
        BatchGetRowResponse response = client.batchGetRow(request);
        assertEquals(1, response.getFailedRows().size());
        assertEquals(1, response.getFailedRows().get(0).getIndex());
        for (BatchGetRowResponse.RowResult result : response.getSucceedRows()) {
            assertEquals(result.getIndex() == 0 ? key("a", 1) : key("c", 3), result.getRow().getPrimaryKey());
            assertEquals(1, result.getRow().getColumns().length);
        }
    }

    @Test
    public void aClientBuiltLaterLeavesTheOthersConnectionAlone() {
        // The second client, built with a bad token, must not disturb the shared client; it is
        // shut down in finally.
        SyncClient refused = new SyncClient(FIXTURE.host(), "wrong-token", "tsns", ServiceFixture.PROJECT, false);
        try {
            assertTrue(client.listTable().getTableNames().contains("tsns:rt"));
        } finally {
            refused.shutdown();
        }
    }

    @Test
    public void rejectedCallsFailWithTheAdaptorsException() {
        RowUpdateChange increment = new RowUpdateChange("rt", key("a", 1));
        increment.increment(new Column("n", ColumnValue.fromLong(1)));
        RowPutChange notString = new RowPutChange("rt", key("a", 1));
        notString.addColumn(new Column("n", ColumnValue.fromLong(1)));
        PrimaryKey shortKey = PrimaryKeyBuilder.createPrimaryKeyBuilder()
            .addPrimaryKeyColumn("pk0", PrimaryKeyValue.fromString("a")).build();
        PrimaryKey wrongType = PrimaryKeyBuilder.createPrimaryKeyBuilder()
            .addPrimaryKeyColumn("pk0", PrimaryKeyValue.fromLong(1))
            .addPrimaryKeyColumn("pk1", PrimaryKeyValue.fromLong(1)).build();
        SingleRowQueryCriteria withStartColumn = new SingleRowQueryCriteria("rt", key("a", 1));
        withStartColumn.setMaxVersions(1);
        withStartColumn.setStartColumn("c1");
        // Each call below must be rejected with IllegalArgumentException: an increment, a
        // non-string column value, a key missing pk1, a key whose pk0 is not a string, and a start
        // column on getRow.
        Runnable[] calls = {
            () -> client.updateRow(new UpdateRowRequest(increment)),
            () -> client.putRow(new PutRowRequest(notString)),
            () -> client.putRow(new PutRowRequest(new RowPutChange("rt", shortKey))),
            () -> client.putRow(new PutRowRequest(new RowPutChange("rt", wrongType))),
            () -> client.getRow(new GetRowRequest(withStartColumn))};
        for (Runnable call : calls) {
            try {
                call.run();
                // fail() throws AssertionError, which the catch below does not catch, so a call
                // that goes through fails the test.
                fail();
            } catch (IllegalArgumentException expected) {
                // rejected before anything is sent
            }
        }
    }

    @Test
    public void updateKeepsDescriptionAndAFreshClientLoadsTheKeySchema() {
        UpdateTableRequest update = new UpdateTableRequest("rt");
        update.setTableOptionsForUpdate(new TableOptions(-1, 2));
        client.updateTable(update);
        assertEquals(2, client.describeTable(new DescribeTableRequest("rt")).getTableOptions().getMaxVersions());
        CapacityUnit units = client.describeTable(new DescribeTableRequest("rt"))
            .getReservedThroughputDetails().getCapacityUnit();
        assertEquals(7, units.getReadCapacityUnit());
        assertEquals(8, units.getWriteCapacityUnit());

        // A new client has not seen rt before, so this read depends on it getting the key schema
        // for itself.
        SyncClient fresh = newClient();
        SingleRowQueryCriteria criteria = new SingleRowQueryCriteria("rt", key("b", 2));
        criteria.setMaxVersions(1);
        Row row = fresh.getRow(new GetRowRequest(criteria)).getRow();
        assertEquals(key("b", 2), row.getPrimaryKey());
        // b/5 was never written, so the row must be null rather than an exception.
        criteria = new SingleRowQueryCriteria("rt", key("b", 5));
        criteria.setMaxVersions(1);
        assertNull(fresh.getRow(new GetRowRequest(criteria)).getRow());
    }
}
