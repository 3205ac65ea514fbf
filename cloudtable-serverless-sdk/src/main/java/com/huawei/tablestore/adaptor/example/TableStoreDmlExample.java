/*
 * Creates a table from settings read off the classpath, runs a fixed sequence of single-row and
 * batch reads and writes against it through SyncClient, and then deletes the table. initConf must
 * run first because every other method uses the client, table name and other fields it sets.
 * runDml wraps the examples between createTable and deleteTable, and the examples rely on the
 * order runDmlInternal calls them in. The single-row examples share one fixed key, while the batch
 * and range examples write their own keys with prepareSomeData before reading them. Results go to
 * standard output and progress messages go to the logger.
 */
package com.huawei.tablestore.adaptor.example;

import com.alicloud.openservices.tablestore.model.BatchGetRowRequest;
import com.alicloud.openservices.tablestore.model.BatchGetRowResponse;
import com.alicloud.openservices.tablestore.model.BatchWriteRowRequest;
import com.alicloud.openservices.tablestore.model.CapacityUnit;
import com.alicloud.openservices.tablestore.model.Column;
import com.alicloud.openservices.tablestore.model.ColumnValue;
import com.alicloud.openservices.tablestore.model.CreateTableRequest;
import com.alicloud.openservices.tablestore.model.DefinedColumnSchema;
import com.alicloud.openservices.tablestore.model.DefinedColumnType;
import com.alicloud.openservices.tablestore.model.DeleteRowRequest;
import com.alicloud.openservices.tablestore.model.DeleteTableRequest;
import com.alicloud.openservices.tablestore.model.GetRangeRequest;
import com.alicloud.openservices.tablestore.model.GetRangeResponse;
import com.alicloud.openservices.tablestore.model.GetRowRequest;
import com.alicloud.openservices.tablestore.model.GetRowResponse;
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
import com.alicloud.openservices.tablestore.model.RowDeleteChange;
import com.alicloud.openservices.tablestore.model.RowPutChange;
import com.alicloud.openservices.tablestore.model.RowUpdateChange;
import com.alicloud.openservices.tablestore.model.SingleRowQueryCriteria;
import com.alicloud.openservices.tablestore.model.TableMeta;
import com.alicloud.openservices.tablestore.model.TableOptions;
import com.alicloud.openservices.tablestore.model.UpdateRowRequest;
import com.google.common.base.Preconditions;
import com.huawei.tablestore.adaptor.SyncClient;
import com.huawei.tablestore.adaptor.util.TableStoreUtil;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This test class aims to shows basic DML examples:
 * <p>
 * _______________________________________________________________ <br>
 * | primary key |            Col0   Col1   Col2  ...  Col9       | <br>
 * | col1 | col2 |                                               | <br>
 * | ---- | ---- |   ---    ---    ---  ...  ---                  | <br>
 * | ...  | ...  |   ...    ...    ...  ...  ...                  | <br>
 * -----------------------------------------------------------------
 * <p>
 * or rows whose primary keys are in the range [[min,min], [max, max])
 * 1. get one row
 * 2. get some rows
 * 3. put one row
 * 4. put some rows
 * 5. update one row
 * 6. update some rows
 * 7. delete one row
 * 8. delete some rows
 */
public class TableStoreDmlExample implements Closeable {

    //log
    private static final Logger logger = LoggerFactory.getLogger(TableStoreDmlExample.class);

    //conf file name
    private static final String CONF_FILE_NAME = "params.properties";

    //table name
    private static final String DEFAULT_TABLE_NAME = "__example_table";

    //family names
    private static final String DEFAULT_COL_FAMILY = "family";

    //primary key names; type is long
    private static final String PRIMARY_KEY_NAME_1 = "CellNumber";
    /**
     * The table's two INTEGER primary key columns, declared in this order by createTable; every
     * key built here sets both.
     */
    private static final String PRIMARY_KEY_NAME_2 = "StartTime";

    //defined column names
    private static final String DEFINED_COL_NAME_1 = "CalledNumber";
    /**
     * Declared as INTEGER defined columns by createTable; the examples themselves write string
     * columns named Col0 to Col9.
     */
    private static final String DEFINED_COL_NAME_2 = "Duration";
    private static final String DEFINED_COL_NAME_3 = "BaseStationNumber";

    /**
     * Null until initConf finishes, which is why close checks it before calling shutdown.
     */
    private SyncClient client;
    /**
     * Filled once by initConf from params.properties.
     */
    private Properties properties = new Properties();
    //project id
    private String projectId;
    //table name
    private String tableName;
    //default family name
    private String family;
    //host
    private String host;
    //namespace
    private String namespace;

    /**
     * initConf runs outside the try because the client is its last assignment, so any failure
     * there leaves nothing to close; once it returns, close runs even if the examples throw.
     */
    public static void main(String[] args) throws Exception {
        TableStoreDmlExample demo = new TableStoreDmlExample();
        demo.initConf();
        try {
            demo.runDml();
        } finally {
            demo.close();
        }
        logger.info("--------------------------------------Everything completed!--------------------------------------------");
    }

    /**
     * prepare -> runDmlInternal -> cleanUp
     */
    public void runDml() {
        logger.info("--------------------------------- DML examples begin ---------------------------------");
        // Set only after createTable returns, so a failed creation never leads to deleteTable,
        // while a failure inside the examples still deletes the table before the exception
        // propagates.
        boolean prepareFinished = false;
        try {
            prepare();
            prepareFinished = true;
            runDmlInternal();
        } finally {
            if (prepareFinished) {
                cleanUp();
            }
        }
    }

    /**
     * Order matters: putSingleRow writes key (123,123), which getSingleRow reads, updateSingleRow
     * rewrites and deleteSingleRow removes. The batch and range steps then work on other keys.
     */
    private void runDmlInternal() {
        //put a single row
        putSingleRow();
        //get a single row
        getSingleRow();
        //update a single row
        updateSingleRow();
        //delete a single row
        deleteSingleRow();
        //batchPutRows
        batchPutRows();
        //batchGetRows
        batchGetRows();
        //getRange
        getRange();
    }

    /**
     * Fields must be set here before runDml; a required key that is missing or empty fails with
     * IllegalArgumentException before any client is built.
     */
    public void initConf() throws Exception {
        // If the file is not on the classpath the stream is null and Properties.load throws
        // NullPointerException; try-with-resources closes the stream otherwise.
        try (InputStream in = TableStoreDmlExample.class.getClassLoader().getResourceAsStream(CONF_FILE_NAME)) {
            properties.load(in);
        }

        //tableName
        tableName = properties.getProperty("table", DEFAULT_TABLE_NAME);
        // The default applies only when the key is absent; a present but empty value such as
        // "table=" reaches this check as "" and is rejected.
        Preconditions.checkArgument(StringUtils.isNotEmpty(tableName), "TableName should not be empty!");

        //familyName
        family = properties.getProperty("columnfamily", DEFAULT_COL_FAMILY);
        Preconditions.checkArgument(StringUtils.isNotEmpty(family), "FamilyName should not be empty!");

        //https
        boolean isHttps = convertStrToBoolean("https", properties.getProperty("https", "true"));

        //host
        host = properties.getProperty("host");
        // host, projectid and namespace have no default and must be set to a non-empty value.
        Preconditions.checkArgument(StringUtils.isNotEmpty(host), "host should not be empty!");

        //projectId
        projectId = properties.getProperty("projectid");
        Preconditions.checkArgument(StringUtils.isNotEmpty(projectId), "projectId should not be empty!");

        //ak, sk, namespace
        String ak = properties.getProperty("ak");
        // ak and sk are passed to SyncClient as read, with no default and no emptiness check.
        String sk = properties.getProperty("sk");
        namespace = properties.getProperty("namespace");
        Preconditions.checkArgument(StringUtils.isNotEmpty(namespace), "namespace should not be empty!");

        //Get the client instance
        client = new SyncClient(host, ak, sk, namespace, projectId, isHttps);
    }

    //single row
    public void putSingleRow() {
        logger.info("Starting putSinglgRow...");
        // Key (123,123), the same one used by the other three single-row examples.
        PrimaryKey primaryKey = genPrimaryKey();
        RowPutChange rowPutChange = new RowPutChange(tableName, primaryKey);
        //the row contains 10 cols, named Col0 ~ Col9
        for (int i = 0; i < 10; ++i) {
            // Column values are strings: Col0 holds "0" and Col9 holds "9".
            rowPutChange.addColumn(new Column("Col" + i, ColumnValue.fromString(String.valueOf(i))));
        }
        client.putRow(new PutRowRequest(rowPutChange));
        logger.info("The testcase putSingleRow completed!");
    }

    //get a single row
    public void getSingleRow() {
        logger.info("Starting getSingleRow...");
        //The primary key, its name and type must be in accordance with the schema of table.
        PrimaryKey primaryKey = genPrimaryKey();
        //get a row and read all cols
        SingleRowQueryCriteria criteria = new SingleRowQueryCriteria(tableName, primaryKey);
        //only read one version (set as default)
        criteria.setMaxVersions(1);
        // Max versions of 1 matches the single version createTable keeps per column.
        GetRowResponse getRowResponse = client.getRow(new GetRowRequest(criteria));
        Row row = getRowResponse.getRow();
        System.out.print("The operation[getSingleRow-readRow] finished, result is: ");
        System.out.println(row);

        //get a row and read the specific columns
        criteria.addColumnsToGet("Col0");
        // The criteria still carries the key and version limit from the first read; adding Col0
        // narrows this second read to that one column.
        getRowResponse = client.getRow(new GetRowRequest(criteria));
        row = getRowResponse.getRow();
        System.out.print("The operation[getSingleRow-readSomeColumnsInRow] finished, result is: ");
        System.out.println(row);
        logger.info("The testcase getSingleRow completed!");
    }

    //update a single row
    public void updateSingleRow() {
        logger.info("Starting updateSingleRow...");
        // Targets the row written by putSingleRow.
        PrimaryKey primaryKey = genPrimaryKey();
        RowUpdateChange rowUpdateChange = new RowUpdateChange(tableName, primaryKey);
        //put some cols
        long timestamp = System.currentTimeMillis();
        //the row contains 10 cols, named Col0 ~ Col9
        for (int i = 0; i < 10; ++i) {
            // Each column gets i*1000 as a string (Col3 becomes "3000"), all stamped with the same
            // timestamp, so deleteColumn below can name exactly the version written here.
            rowUpdateChange.put(new Column("Col" + i,
                    ColumnValue.fromString(String.valueOf(i * 1000)),
                    timestamp));
        }
        //delete some cols
        rowUpdateChange.deleteColumn("Col5", timestamp);
        // deleteColumn above removes only the Col5 version at that timestamp, while deleteColumns
        // removes every version of Col7. Both changes travel in the same update request as the
        // puts.
        rowUpdateChange.deleteColumns("Col7");
        client.updateRow(new UpdateRowRequest(rowUpdateChange));
        attemptGetRowAfterOp("Read after deleting specific cols", primaryKey);
        logger.info("The testcase updateSingleRow completed!");
    }

    /**
     * An empty column list adds no columns to get, so the whole row is read.
     */
    private void attemptGetRowAfterOp(String opName, PrimaryKey primaryKey) {
        attemptGetRowAfterOp(opName, primaryKey, new String[0]);
    }

    //Print the detail information.
    private void attemptGetRowAfterOp(String opName, PrimaryKey primaryKey, String[] colNames) {
        // Prints a header containing opName, then the row. printFlag adds one dash per character
        // of opName with no newline, so the closing rule grows with the header's width.
        SingleRowQueryCriteria criteria = new SingleRowQueryCriteria(tableName, primaryKey);
        //set it to read one version (set as default)
        criteria.setMaxVersions(1);
        //set cols to get
        for (String item : colNames) {
            criteria.addColumnsToGet(item);
        }
        GetRowResponse getRowResponse = client.getRow(new GetRowRequest(criteria));
        Row row = getRowResponse.getRow();
        System.out.println(String.format("-----------------------------%s--------------------------------", opName));
        System.out.println(row);
        printFlag("-", opName.length());
        System.out.println("-------------------------------------------------------------");
    }

    //delete a single row
    public void deleteSingleRow() {
        logger.info("Starting deleteSingleRow...");
        // Removes (123,123), the last single-row step, and the read that follows shows the key
        // after deletion.
        PrimaryKey primaryKey = genPrimaryKey();
        RowDeleteChange deleteChange = new RowDeleteChange(tableName, primaryKey);
        //delete the row
        client.deleteRow(new DeleteRowRequest(deleteChange));
        attemptGetRowAfterOp("Read the key that has been deleted", primaryKey);
        logger.info("The testcase deleteSingleRow completed!");
    }

    /*
    ---------------------------------------------------------
    | primary key | Col0   Col1   Col2  Col3  ...  Col9     |
    | key1        |  0      1      2     3    ...  9        |
    ---------------------------------------------------------
    ---------------------------------------------------------
    | primary key | Col0   Col1   Col2  Col3  ...  Col9     |
    | key2        |  0      2      4     6    ...  18       |
    ---------------------------------------------------------
     */
    //batch put rows.
    public void batchPutRows() {
        logger.info("Starting batchPutRows...");
        // One request collects five changes (three puts, an update and a delete), and they are
        // sent together by the single batchWriteRow call at the end; nothing is read back.
        BatchWriteRowRequest batchWriteRowRequest = new BatchWriteRowRequest();
        //batch put row1
        Map<String, Object> primaryKeyMap1 = new HashMap<String, Object>();
        // Integer values are widened to long by getPrimaryKeyValue, matching the INTEGER key
        // columns.
        primaryKeyMap1.put(PRIMARY_KEY_NAME_1, 1001);
        primaryKeyMap1.put(PRIMARY_KEY_NAME_2, 1002);
        RowPutChange rowPutChange1 = new RowPutChange(tableName, genPrimaryKey(primaryKeyMap1));
        //the row contains 10 cols, named Col0 ~ Col9
        int ratio = 1;
        // A ratio of 1 gives Col0 to Col9 the values "0" to "9".
        for (int i = 0; i < 10; ++i) {
            rowPutChange1.addColumn(new Column("Col" + i, ColumnValue.fromString(String.valueOf(i * ratio))));
        }
        batchWriteRowRequest.addRowChange(rowPutChange1);

        //batch put row2
        Map<String, Object> primaryKeyMap2 = new HashMap<String, Object>();
        primaryKeyMap2.put(PRIMARY_KEY_NAME_1, 2001);
        primaryKeyMap2.put(PRIMARY_KEY_NAME_2, 2002);
        RowPutChange rowPutChange2 = new RowPutChange(tableName, genPrimaryKey(primaryKeyMap2));
        //the row contains 10 cols, named Col0 ~ Col9
        ratio = 2;
        for (int i = 0; i < 10; ++i) {
            // A ratio of 2 gives Col9 the value "18", as in the block comment above.
            rowPutChange2.addColumn(new Column("Col" + i, ColumnValue.fromString(String.valueOf(i * ratio))));
        }
        batchWriteRowRequest.addRowChange(rowPutChange2);

        //batch put row3
        Map<String, Object> primaryKeyMap3 = new HashMap<String, Object>();
        primaryKeyMap3.put(PRIMARY_KEY_NAME_1, 3001);
        primaryKeyMap3.put(PRIMARY_KEY_NAME_2, 3002);
        RowPutChange rowPutChange3 = new RowPutChange(tableName, genPrimaryKey(primaryKeyMap3));
        //the row contains 10 cols, named Col0 ~ Col9
        ratio = 3;
        for (int i = 0; i < 10; ++i) {
            // A ratio of 3 gives Col9 the value "27".
            rowPutChange3.addColumn(new Column("Col" + i, ColumnValue.fromString(String.valueOf(i * ratio))));
        }
        batchWriteRowRequest.addRowChange(rowPutChange3);

        //batch update row1
        RowUpdateChange rowUpdateChange = new RowUpdateChange(tableName, genPrimaryKey(primaryKeyMap1));
        // Rewrites row1 with i*20 (Col9 becomes "180"); these puts carry no explicit timestamp.
        ratio = 20;
        for (int i = 0; i < 10; ++i) {
            rowUpdateChange.put(new Column("Col" + i, ColumnValue.fromString(String.valueOf(i * ratio))));
        }
        // Removes every version of Col1 from row1 in the same update.
        rowUpdateChange.deleteColumns("Col1");
        batchWriteRowRequest.addRowChange(rowUpdateChange);

        //batch delete row2
        RowDeleteChange rowDeleteChange = new RowDeleteChange(tableName, genPrimaryKey(primaryKeyMap2));
        // Deletes row2, the one put earlier in this same batch.
        batchWriteRowRequest.addRowChange(rowDeleteChange);

        //batch write
        client.batchWriteRow(batchWriteRowRequest);
        logger.info("The testcase batchPutRows completed!");
    }

    //batch get rows
    public void batchGetRows() {
        logger.info("Starting batchGetRows...");
        logger.info("Before batchGetRows, we should put some data!");
        //prepare some data. if exists, can ignore it.
        int primaryKeyRatio = 10;
        int primaryKeyCount = 10;
        // Writes keys (0,0), (10,10), ... up to (90,90), each with Col0 to Col9 holding
        // "colValue0" to "colValue9".
        prepareSomeData(primaryKeyCount, primaryKeyRatio);
        logger.info("Putting data success. Now, prepare to read them!");

        //We want to read the rows [30,30], [40,40], ..., [70,70]. And only Col0 and Col1 is what we need.
        int startReadKey = 3;
        int endReadKey = 8;
        //main body
        MultiRowQueryCriteria multiRowQueryCriteria = new MultiRowQueryCriteria(tableName);
        // i runs from 3 to 7 because the end is exclusive. That gives five keys, (30,30) through
        // (70,70), all of which prepareSomeData just wrote.
        for (int i = startReadKey; i < endReadKey; ++i) {
            Map<String, Object> primaryKeyMap = new HashMap<String, Object>();
            primaryKeyMap.put(PRIMARY_KEY_NAME_1, primaryKeyRatio * i);
            primaryKeyMap.put(PRIMARY_KEY_NAME_2, primaryKeyRatio * i);
            multiRowQueryCriteria.addRow(genPrimaryKey(primaryKeyMap));
        }
        //contain 1 version
        multiRowQueryCriteria.setMaxVersions(1);
        //read Col0 and Col1
        multiRowQueryCriteria.addColumnsToGet("Col0");
        // Only these two columns come back, so each printed row shows "colValue0" and "colValue1".
        multiRowQueryCriteria.addColumnsToGet("Col1");
        //get
        BatchGetRowRequest batchGetRowRequest = new BatchGetRowRequest();
        batchGetRowRequest.addMultiRowQueryCriteria(multiRowQueryCriteria);
        BatchGetRowResponse batchGetRowResponse = client.batchGetRow(batchGetRowRequest);
        // Only the succeeded rows are printed; any row that failed is not reported.
        List<BatchGetRowResponse.RowResult> rowResultList = batchGetRowResponse.getSucceedRows();
        System.out.println("-----------------------batchGetRows result--------------------------");
        for (BatchGetRowResponse.RowResult result : rowResultList) {
            printRowResult(result.getRow());
        }
        System.out.println("--------------------------------------------------------------------");
        logger.info("The testcase batchGetRows completed!");
    }

    //get range
    public void getRange() {
        logger.info("Starting getRange...");
        logger.info("Before getRange, we should put some data!");
        //prepare some data. if exists, can ignore it.
        int primaryKeyCount = 20;
        // With a ratio of 1, this writes keys (0,0) through (19,19).
        prepareSomeData(primaryKeyCount);
        logger.info("Putting data success. Now, prepare to read them!");

        //We want to read [[3,3], [8,8]).
        RangeRowQueryCriteria rangeRowQueryCriteria = new RangeRowQueryCriteria(tableName);
        int startReadKey = 3;
        int endReadKey = 8;

        //set start;
        Map<String, Object> primaryKeyMap = new HashMap<String, Object>();
        primaryKeyMap.put(PRIMARY_KEY_NAME_1, startReadKey);
        primaryKeyMap.put(PRIMARY_KEY_NAME_2, startReadKey);
        // The start (3,3) is inclusive and the end (8,8) exclusive, so the range returns (3,3)
        // through (7,7). Because both key columns hold the same number, the order of the key
        // columns does not change that set.
        rangeRowQueryCriteria.setInclusiveStartPrimaryKey(genPrimaryKey(primaryKeyMap));

        //set end
        primaryKeyMap = new HashMap<String, Object>();
        primaryKeyMap.put(PRIMARY_KEY_NAME_1, endReadKey);
        primaryKeyMap.put(PRIMARY_KEY_NAME_2, endReadKey);
        rangeRowQueryCriteria.setExclusiveEndPrimaryKey(genPrimaryKey(primaryKeyMap));

        //contain 1 version
        rangeRowQueryCriteria.setMaxVersions(1);
        //get
        GetRangeRequest getRangeRequest;
        GetRangeResponse getRangeResponse;
        System.out.println("-----------------------getRange result--------------------------");
        // A response may stop before the end key and return the key to resume from. The loop moves
        // only the start of the same criteria forward and stops when no next start key is
        // returned.
        while (true) {
            getRangeRequest = new GetRangeRequest(rangeRowQueryCriteria);
            getRangeResponse = client.getRange(getRangeRequest);
            for (Row row : getRangeResponse.getRows()) {
                printRowResult(row);
            }
            if (getRangeResponse.getNextStartPrimaryKey() != null) {
                rangeRowQueryCriteria.setInclusiveStartPrimaryKey(getRangeResponse.getNextStartPrimaryKey());
            } else {
                break;
            }
        }
        System.out.println("----------------------------------------------------------------");
        logger.info("The testcase getRange completed!");
    }

    //generate PrimaryKey
    private PrimaryKey genPrimaryKey() {
        // Fixed value shared by putSingleRow, getSingleRow, updateSingleRow and deleteSingleRow,
        // so they all address the same row.
        long primaryKeyValue = 123L;
        Map<String, Object> primaryKeyMap = new HashMap<String, Object>();
        primaryKeyMap.put(PRIMARY_KEY_NAME_1, primaryKeyValue);
        primaryKeyMap.put(PRIMARY_KEY_NAME_2, primaryKeyValue);
        return this.genPrimaryKey(primaryKeyMap);
    }

    private PrimaryKey genPrimaryKey(Map<String, Object> primaryKeyMap) {
        PrimaryKeyBuilder primaryKeyBuilder = PrimaryKeyBuilder.createPrimaryKeyBuilder();
        // Columns are added in the HashMap's iteration order, which does not follow the order in
        // which callers put the entries.
        for (Map.Entry<String, Object> entry : primaryKeyMap.entrySet()) {
            primaryKeyBuilder.addPrimaryKeyColumn(entry.getKey(), this.getPrimaryKeyValue(entry.getValue()));
        }
        return primaryKeyBuilder.build();
    }

    private void prepareSomeData(int primaryKeyCount) {
        prepareSomeData(primaryKeyCount, 1);
    }

    /**
     * Row i gets key (ratio*i, ratio*i); for example, ratio 10 and i 9 give (90,90). All rows go
     * out in one batch request.
     */
    private void prepareSomeData(int primaryKeyCount, int ratio) {
        BatchWriteRowRequest writeRowRequest = new BatchWriteRowRequest();
        for (int i = 0; i < primaryKeyCount; ++i) {
            Map<String, Object> primaryKeyMap = new HashMap<String, Object>();
            primaryKeyMap.put(PRIMARY_KEY_NAME_1, ratio * i);
            primaryKeyMap.put(PRIMARY_KEY_NAME_2, ratio * i);
            RowPutChange putChange = new RowPutChange(tableName, genPrimaryKey(primaryKeyMap));
            for (int count = 0; count < 10; count++) {
                putChange.addColumn(new Column("Col" + count, ColumnValue.fromString("colValue" + count)));
            }
            writeRowRequest.addRowChange(putChange);
        }
        client.batchWriteRow(writeRowRequest);
    }

    //generate PrimaryKeyValue
    private PrimaryKeyValue getPrimaryKeyValue(Object obj) {
        // Integer and Long both become long key values, so 1001 becomes 1001L. Any type other than
        // the four checked here throws IllegalArgumentException.
        if (obj instanceof Integer) {
            return PrimaryKeyValue.fromLong((int) obj);
        }
        if (obj instanceof Long) {
            return PrimaryKeyValue.fromLong((long) obj);
        }
        if (obj instanceof String) {
            return PrimaryKeyValue.fromString((String) obj);
        }
        if (obj instanceof byte[]) {
            return PrimaryKeyValue.fromBinary((byte[]) obj);
        }
        throw new IllegalArgumentException("Unsupported primaryKeyValue type!");
    }

    /**
     * The first column is printed after "rowKey:" and the key. Each later column is indented with
     * len spaces so its tab-separated name lines up under the first; a key string of length 3
     * gives 10 spaces. A row with no columns prints nothing.
     */
    private void printRowResult(Row row) {
        String rowKey = TableStoreUtil.genRowKey(row.getPrimaryKey());
        Column[] cols = row.getColumns();
        int len = rowKey.length() + "rowKey:".length();
        int index = 0;
        for (Column col : cols) {
            String name = col.getName();
            // asString expects a STRING value, and every column these examples write is created
            // with fromString.
            String value = col.getValue().asString();
            if (0 == index++) {
                System.out.println("rowKey:" + rowKey + "\tname:" + name + "\tvalue:" + value);
            } else {
                printFlag(" ", len);
                System.out.println("\tname:" + name + "\tvalue:" + value);
            }
        }
    }

    /**
     * Prints flag count times with no trailing newline; a count of zero or less prints nothing.
     */
    private void printFlag(String flag, int count) {
        for (int i = 0; i < count; i++) {
            System.out.print(flag);
        }
    }

    /**
     * Paired with cleanUp by runDml, which calls cleanUp only if this returns normally.
     */
    public void prepare() {
        createTable();
    }

    public void cleanUp() {
        deleteTable();
    }

    /**
     * Only the exact lowercase strings "true" and "false" are accepted; "TRUE" or " true" throws,
     * naming the key. Because initConf defaults an absent https key to "true", SyncClient receives
     * isHttps true unless the file says false.
     */
    private static boolean convertStrToBoolean(String key, String value) {
        if ("true".equals(value)) {
            return true;
        } else if ("false".equals(value)) {
            return false;
        }
        throw new IllegalArgumentException(String.format("Invalid key[%s].", key));
    }

    /**
     * The table has two INTEGER key columns and three INTEGER defined columns, keeps one version
     * per column to match the reads' max versions of 1, and reserves 1000 read and 1000 write
     * capacity units.
     */
    private void createTable() {
        logger.info("Create table {} begin...", tableName);
        //Step 1: create table
        TableMeta tableMeta = new TableMeta(tableName);
        tableMeta.addPrimaryKeyColumn(new PrimaryKeySchema(PRIMARY_KEY_NAME_1, PrimaryKeyType.INTEGER));
        tableMeta.addPrimaryKeyColumn(new PrimaryKeySchema(PRIMARY_KEY_NAME_2, PrimaryKeyType.INTEGER));
        //defined columns
        tableMeta.addDefinedColumn(new DefinedColumnSchema(DEFINED_COL_NAME_1, DefinedColumnType.INTEGER));
        tableMeta.addDefinedColumn(new DefinedColumnSchema(DEFINED_COL_NAME_2, DefinedColumnType.INTEGER));
        tableMeta.addDefinedColumn(new DefinedColumnSchema(DEFINED_COL_NAME_3, DefinedColumnType.INTEGER));
        int timeToLive = -1;
        int maxVersions = 1;
        int readCapacityUnit = 1000;
        int writeCapacityUnit = 1000;
        TableOptions tableOptions = new TableOptions(timeToLive, maxVersions);
        ReservedThroughput reservedThroughput = new ReservedThroughput(new CapacityUnit(readCapacityUnit, writeCapacityUnit));
        CreateTableRequest request = new CreateTableRequest(tableMeta, tableOptions, reservedThroughput);
        client.createTable(request);
        logger.info("Create table {} success.", tableName);
    }

    /**
     * Runs from cleanUp after the examples, even when one of them threw.
     */
    private void deleteTable() {
        logger.info("Delete table {} begin...", tableName);
        DeleteTableRequest request = new DeleteTableRequest(tableName);
        client.deleteTable(request);
        logger.info("Delete table {} over.", tableName);
    }

    /**
     * client is null until initConf completes, so calling close before that does nothing.
     */
    @Override
    public void close() throws IOException {
        if (null != client) {
            client.shutdown();
        }
    }
}
