/*
 * Runs a fixed demonstration of HBase-style row operations against a serverless table service,
 * using connection and naming settings read from a properties file. main fills the shared static
 * connection, admin and table fields in prepareEnvironment, so every later method depends on that
 * call having run first. It then creates a namespace and a table, runs single and batched put,
 * get, scan and delete calls in a set order, and finally removes the table and namespace and
 * closes the handles. Cleanup runs from a finally block, so it is attempted even when preparation
 * or the row operations throw.
 */
package com.huawei.cloudtable.serverless.hbase.example;

import com.huawei.cloudtable.serverless.authorization.AuthType;
import com.huawei.cloudtable.serverless.common.ColumnSchema;
import com.huawei.cloudtable.serverless.common.CreateNamespaceReq;
import com.huawei.cloudtable.serverless.common.CreateTableReq;
import com.huawei.cloudtable.serverless.common.NamespaceType;
import com.huawei.cloudtable.serverless.common.PreParameters;
import com.huawei.cloudtable.serverless.common.util.PreParametersUtils;
import com.huawei.cloudtable.serverless.hbase.ServerlessAdaptor;
import com.huawei.cloudtable.serverless.hbase.ServerlessConnection;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.hbase.Cell;
import org.apache.hadoop.hbase.CellUtil;
import org.apache.hadoop.hbase.HBaseConfiguration;
import org.apache.hadoop.hbase.HTableDescriptor;
import org.apache.hadoop.hbase.KeyValue;
import org.apache.hadoop.hbase.NamespaceDescriptor;
import org.apache.hadoop.hbase.TableName;
import org.apache.hadoop.hbase.client.Admin;
import org.apache.hadoop.hbase.client.Connection;
import org.apache.hadoop.hbase.client.Delete;
import org.apache.hadoop.hbase.client.Get;
import org.apache.hadoop.hbase.client.Put;
import org.apache.hadoop.hbase.client.Result;
import org.apache.hadoop.hbase.client.ResultScanner;
import org.apache.hadoop.hbase.client.Scan;
import org.apache.hadoop.hbase.client.Table;
import org.apache.hadoop.hbase.util.Bytes;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * CloudTable Serverless 的 HBase DML 示例。
 * 客户端连接通过 serverless.client.xxx 配置项来配置。
 */

public class ServerlessDmlExample {

    private static final Logger logger = LoggerFactory.getLogger(ServerlessDmlExample.class);

    private static final String CONFIG_FILE = "params.properties";
    private static String tableName;
    private static String namespaceName;
    /**
     * standardName, not tableName, is the name used to create, check, open and delete the table,
     * while namespaceName drives the namespace calls.
     */
    private static String standardName;
    /**
     * The connection, admin and table handles are assigned together in prepareEnvironment and
     * closed together in clean. The table handle is assigned last, so clean treats a null table as
     * a sign that preparation never got that far.
     */
    private static Connection connection;
    private static Admin admin;
    private static Table table;

    public static void main(String[] args) throws IOException {

        // The order is required: the handles must exist before the table is created, and the table
        // must be available before any row operation runs.
        try {
            prepareEnvironment();
            prepareTable();
            runDml();
        } catch (IOException e) {
            logger.error("Exception while creating connection: {}.", e.toString());
        } finally {
            clean();
        }
    }

    private static void runDml() throws IOException {
        logger.info("--------------------------------- DML examples begin ---------------------------------");

        // Later steps depend on earlier ones. put writes key1 f1:a1 = "123", then puts overwrites
        // that cell with "value_1". So scanSpecificColumn sees "value_1" for key1, key2 and key3,
        // and the single delete then removes that cell before deletes removes the three whole
        // rows.
        put();
        get();
        puts();
        gets();
        scan();
        scanSpecificColumn();
        delete();
        deletes();

        logger.info("--------------------------------- DML examples over ---------------------------------");
    }

    /**
     * 示例：创建命名空间。
     *
     * @throws IOException 创建命名空间异常
     */
    private static void createNamespace() throws IOException {
        CreateNamespaceReq req = buildCreateNamespaceRequest();
        // The request object is converted by ServerlessAdaptor into the descriptor that the admin
        // accepts.
        NamespaceDescriptor descriptor = ServerlessAdaptor.buildNamespaceDescriptor(req);
        logger.info("Create namespace begin: {}.", descriptor.toString());
        admin.createNamespace(descriptor);
        logger.info("Create namespace success: {}",descriptor.toString());
    }

    /**
     * 示例：查询命名空间。
     *
     * @throws IOException 查询命名空间异常
     */
    private static NamespaceDescriptor queryNamespace() throws IOException {
        NamespaceDescriptor descriptor = admin.getNamespaceDescriptor(namespaceName);
        // A null result tells clean that there is no namespace to delete, so clean skips
        // deleteNamespace.
        if (null == descriptor) {
            logger.info("namespace {} is not exist.", namespaceName);
            return null;
        }
        logger.info("Query namespace {} info: {}. ", namespaceName, descriptor);

        return descriptor;
    }

    /**
     * 示例：删除命名空间。
     *
     * @throws IOException 删除命名空间异常
     */
    private static void deleteNamespace() throws IOException {
        // The check i++ > tryNum compares the value from before the increment. Giving up therefore
        // happens only when i was 21, after 22 listings and 21 one-second waits.
        int tryNum = 20;
        int i = 0;

        while (true) {
            // The list is fetched again on every pass, so a table removed moments earlier is
            // noticed as soon as the listing stops returning it.
            TableName[] tableNames = admin.listTableNamesByNamespace(namespaceName);
            logger.info("namespace {} has tables: {}.", namespaceName, tableNames);
            if (0 == tableNames.length) {
                logger.info("Delete namespace {} begin.", namespaceName);
                admin.deleteNamespace(namespaceName);
                logger.info("Delete namespace {} over.", namespaceName);
                break;
            }

            if (i++ > tryNum) {
                logger.error("Delete namespace {} failed.", namespaceName);
                // Giving up only logs an error and throws nothing, so clean still goes on to close
                // the handles.
                break;
            }

            try {
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                logger.error("Sleep Interrupted Exception.");
            }
        }
    }

    /**
     * 示例：创建表。
     *
     * @throws IOException 创建表异常
     */
    private static void createTable() throws IOException {

        CreateTableReq req = buildCreateTableRequest();
        // The table request is turned into a table descriptor by ServerlessAdaptor before it is
        // handed to the admin.
        HTableDescriptor descriptor = ServerlessAdaptor.buildHTableDescriptor(req);
        logger.info("Create table begin: {}.", descriptor.getNameAsString());
        admin.createTable(descriptor);

        logger.info("Create table success: {}.", descriptor.getNameAsString());
    }

    /**
     * 示例：判断表是否可用。
     *
     * @throws IOException 判断表是否可用异常
     */
    private static boolean isTableExist() throws IOException {
        // This checks availability rather than bare existence, so prepareTable fails if the table
        // was created but cannot yet be used.
        return  admin.isTableAvailable(TableName.valueOf(standardName));
    }

    /**
     * 示例：删除表。
     *
     * @throws IOException 删除表异常
     */
    private static void deleteTable() throws IOException {
        // clean calls this only after isTableExist has returned true.
        admin.deleteTable(TableName.valueOf(standardName));
        logger.info("Delete table {} over.", standardName);
    }

    // 构造命名空间请求实体接口
    private static CreateNamespaceReq buildCreateNamespaceRequest() {
        CreateNamespaceReq req = new CreateNamespaceReq();

        req.setName(namespaceName);
        Map<String, String> properties = new HashMap<>();
        // The namespace type is stored as the enum's string form under the "Type" key of the
        // request properties.
        properties.put("Type", NamespaceType.PERFORMANCE.toString());
        properties.put("Description", "The namespace will be created.");
        req.setProperties(properties);

        return req;
    }

    // 构造表请求实体接口
    private static CreateTableReq buildCreateTableRequest() {
        CreateTableReq req = new CreateTableReq();
        req.setName(standardName);

        List<ColumnSchema> columnSchemas = new ArrayList<>();

        // Two column families are declared, f1 and f2, but every row operation in this class uses
        // only f1. All schema settings are passed as strings.
        ColumnSchema column1 = new ColumnSchema();
        column1.setName("f1");
        column1.setVersion("2");
        column1.setTtl("-1");
        columnSchemas.add(column1);

        ColumnSchema column2 = new ColumnSchema();
        column2.setName("f2");
        column2.setVersion("2");
        column2.setTtl("-1");
        columnSchemas.add(column2);

        req.setColumnSchemas(columnSchemas);
        // Each capacity bound has its minimum set equal to its maximum, so both ends of each range
        // get the same value.
        req.setRcuMin("1000");
        req.setRcuMax("1000");
        req.setWcuMin("1000");
        req.setWcuMax("1000");
        req.setPreSplitStartIndex("1");
        req.setPreSplitEndIndex("2");
        req.setDescription("Hello CloudTable Serverless!");

        return req;
    }

    private static void prepareEnvironment() throws IOException {
        PreParameters parameters = PreParametersUtils.prepare(CONFIG_FILE);
        tableName = parameters.getTableName();
        namespaceName = parameters.getNamespaceName();
        standardName= parameters.getStandardName();

        Configuration conf = HBaseConfiguration.create();
        conf.set("serverless.client.endpoint", parameters.getHost());
        conf.set("serverless.client.projectid", parameters.getProjectId());
        conf.setBoolean("serverless.client.sslenable", parameters.isHttps());
        conf.set("serverless.client.authtype", parameters.getAuthType());
        // The auth type is matched against the enum name exactly. Any other string, including one
        // that is not recognised, falls through to the token branch.
        if (AuthType.AKSK.name().equals(parameters.getAuthType())) {
            conf.set("serverless.client.accesskeyid", parameters.getAk());
            conf.set("serverless.client.accesskeysecret", parameters.getSk());
        } else {
            conf.set("serverless.client.token", parameters.getToken());
        }

        connection = new ServerlessConnection(conf);
        admin = connection.getAdmin();
        // The table handle is opened before the table exists; it is used only after prepareTable
        // has created the table and confirmed it is available.
        table = connection.getTable(TableName.valueOf(standardName));
    }

    private static void prepareTable() throws IOException {
        createNamespace();
        createTable();

        // Throwing here makes main skip runDml, while clean still removes whatever was created.
        if (!isTableExist()) {
            logger.info("Check table {} is not prepared.", standardName);
            throw new IOException("Table not prepared.");
        }
    }

    /**
     * The table is deleted before the namespace, since deleteNamespace() waits until the namespace
     * holds no tables. The table, admin and connection are then closed in that order, even when a
     * delete fails. Nothing is cleaned when preparation failed before the table handle was made.
     */
    private static void clean() throws IOException {
        if (null == table) {
            return;
        }
        logger.info("--------------------------------- Clean environment begin---------------------------------");
        try {
            if (isTableExist()) {
                deleteTable();
            }
            // The namespace is looked up rather than assumed, since preparation may have failed
            // before createNamespace finished.
            NamespaceDescriptor descriptor = queryNamespace();
            if (null != descriptor) {
                deleteNamespace();
            }
        } finally {
            table.close();
            admin.close();
            connection.close();
        }
        logger.info("--------------------------------- Clean environment over---------------------------------");
    }

    private static void put() throws IOException {
        String rowkey = "key1";
        String colFamily = "f1";
        String colName = "a1";
        String value = "123";
        Put put = new Put(Bytes.toBytes(rowkey));
        // The KeyValue carries the same row bytes as the Put, which HBase requires when a cell is
        // added to a Put.
        put.add(new KeyValue(Bytes.toBytes(rowkey), Bytes.toBytes(colFamily), Bytes.toBytes(colName), Bytes.toBytes(value)));
        table.put(put);
        logger.info("Put a row [key: {}, column: {}:{}, value: {}] success.", new Object[]{rowkey, colFamily, colName, value});
    }

    private static void get() throws IOException {
        String rowkey = "key1";
        String colFamily = "f1";
        String colName = "a1";
        Get get = new Get(Bytes.toBytes(rowkey));
        get.addColumn(Bytes.toBytes(colFamily), Bytes.toBytes(colName));
        Result result = table.get(get);
        byte[] valueBytes = result.getValue(Bytes.toBytes(colFamily), Bytes.toBytes(colName));
        // getValue returns null when the row or column is missing, so a missing cell is logged as
        // null instead of raising an error.
        String value = (null == valueBytes) ? null : Bytes.toString(valueBytes);

        logger.info("Get a row [key: {}, column: {}:{}, value: {}] success.", new Object[]{rowkey, colFamily, colName, value});
    }

    private static void delete() throws IOException {
        String rowkey = "key1";
        String colFamily = "f1";
        String colName = "a1";
        Delete delete = new Delete(Bytes.toBytes(rowkey));
        // addColumn marks only the newest version of f1:a1 as deleted, not every version of it.
        delete.addColumn(Bytes.toBytes(colFamily), Bytes.toBytes(colName));
        table.delete(delete);

        logger.info("Delete a row [key: {}, column: {}:{}] success.", new Object[]{rowkey, colFamily, colName});
    }

    private static void puts() throws IOException {
        int sum = 5;
        String rowkey = "key";
        String colFamily = "f1";
        String colName = "a";

        // Three calls of five each build 15 Puts: rows key1 to key3, each with columns f1:a0 to
        // f1:a4 holding value_0 to value_4.
        List<Put> puts = preparePutsData(rowkey + "1", colFamily, colName, sum);
        puts.addAll(preparePutsData(rowkey + "2", colFamily, colName, sum));
        puts.addAll(preparePutsData(rowkey + "3", colFamily, colName, sum));

        table.put(puts);
        logger.info("Put mutil rows success.");
    }

    private static void gets() throws IOException {
        int sum = 5;
        String rowkey = "key";
        String colFamily = "f1";
        String colName = "a";

        List<Get> gets = prepareGetsData(rowkey + "1", colFamily, colName, sum);
        gets.addAll(prepareGetsData(rowkey + "2", colFamily, colName, sum));
        gets.addAll(prepareGetsData(rowkey + "3", colFamily, colName, sum));

        // The Result array follows the order of the 15 Gets; a Get whose cell is absent yields an
        // empty Result that adds nothing below.
        Result[] results = table.get(gets);
        logger.info("Get mutil rows success.");

        Map<String, String> valueMap = new HashMap<>();
        for (Result result : results) {
            for (Cell cell : result.rawCells()) {
                // Each map key joins row, family and qualifier, for example "key2 f1 a3", so a
                // cell seen twice counts once. With all data present the map holds 15 entries,
                // logged in HashMap order.
                String k = Bytes.toString(CellUtil.cloneRow(cell)) + " " + Bytes.toString(CellUtil.cloneFamily(cell)) + " "
                        + Bytes.toString(CellUtil.cloneQualifier(cell));
                String v = Bytes.toString(CellUtil.cloneValue(cell));
                valueMap.put(k, v);
            }
        }

        logger.info("--------------------Get Results [num: {}] --------------------", valueMap.size());
        for (Map.Entry<String, String> entry : valueMap.entrySet()) {
            logger.info("key:{}, value:{}", entry.getKey(), entry.getValue());
        }
    }

    private static void deletes() throws IOException {
        int sum = 5;
        String rowkey = "key";

        // A Delete with no columns removes the whole row. The five identical Deletes per row
        // repeat the same removal, giving 15 Deletes over the three rows.
        List<Delete> deletes = prepareDeletesData(rowkey + "1", sum);
        deletes.addAll(prepareDeletesData(rowkey + "2", sum));
        deletes.addAll(prepareDeletesData(rowkey + "3", sum));

        table.delete(deletes);

        logger.info("Delete mutil rows success.");
    }

    private static List<Put> preparePutsData(String rowKey, String colFamily, String colName, int sum) {
        List<Put> puts = new ArrayList<>();
        for (int i = 0; i < sum; i++) {
            Put put = new Put(Bytes.toBytes(rowKey));
            // The qualifier and value both take the loop index, so i = 3 writes column a3 with
            // value "value_3".
            put.addImmutable(Bytes.toBytes(colFamily), Bytes.toBytes(colName + i), Bytes.toBytes("value_" + i));
            puts.add(put);
        }
        return puts;
    }

    private static List<Get> prepareGetsData(String rowKey, String colFamily, String colName, int sum) {
        List<Get> gets = new ArrayList<>();
        for (int i = 0; i < sum; i++) {
            Get get = new Get(Bytes.toBytes(rowKey));
            get.addColumn(Bytes.toBytes(colFamily), Bytes.toBytes(colName + i));
            gets.add(get);
        }
        return gets;
    }

    private static List<Delete> prepareDeletesData(String rowKey, int sum) {
        List<Delete> deletes = new ArrayList<>();
        for (int i = 0; i < sum; i++){
            Delete delete = new Delete(Bytes.toBytes(rowKey));
            deletes.add(delete);
        }
        return deletes;
    }

    private static void scan() throws IOException {
        Scan scan = new Scan();
        // setBatch(2) limits each Result to at most two cells of one row. key1, holding f1:a0 to
        // f1:a4, therefore comes back as three Results of 2, 2 and 1 cells.
        scan.setBatch(2);
        ResultScanner scanner = table.getScanner(scan);
        logger.info("Scan success.");
        logger.info("--------------------Scan Results--------------------");
        try {
            for (Result result = scanner.next(); result != null; result = scanner.next()) {
                logger.info("scan row: {}.", result);
            }
        } finally {
            // The scanner is closed in finally, so it is released even if reading a row throws.
            scanner.close();
        }
    }

    private static void scanSpecificColumn() throws IOException {
        String colFamily = "f1";
        String colName = "a1";
        Scan scan = new Scan();
        scan.addColumn(Bytes.toBytes(colFamily), Bytes.toBytes(colName));
        ResultScanner rs = table.getScanner(scan);
        logger.info("Scan success.");

        Map<String, String> scanValues = new HashMap<>();
        for (Result result = rs.next(); result != null; result = rs.next()) {
            byte[] valueBytes = result.getValue(Bytes.toBytes(colFamily), Bytes.toBytes(colName));
            String value = (null == valueBytes) ? null : Bytes.toString(valueBytes);
            // Rows without f1:a1 are skipped. After puts, the map holds key1, key2 and key3, each
            // mapped to "value_1".
            if (null != value) {
                String rowKey = Bytes.toString(result.getRow());
                scanValues.put(rowKey, value);
            }
        }
        logger.info("-------------------Scan Results [size: {}]--------------------", scanValues.size());
        for (Map.Entry<String, String> entry : scanValues.entrySet()) {
            logger.info("key:{}, value:{}", entry.getKey(), entry.getValue());
        }
        rs.close();
    }
}
