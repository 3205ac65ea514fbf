/*
 * Demonstrates a serverless table service. main loads params.properties from the class path into a
 * static Properties field, then the AK/SK flow builds one ServerlessExample from it. That example
 * drives data operations first, followed by table and namespace management calls. The data run
 * removes the table and namespace at its end, so the management run that follows creates them
 * again. Deleting a namespace waits until the table is reported gone.
 */
package com.huawei.cloudtable.serverless.example;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.apache.hadoop.hbase.client.Put;
import org.apache.hadoop.hbase.util.Bytes;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Example code to store data to Serverless table.
 */
public class ExampleDriver {
    private static final Logger logger = LoggerFactory.getLogger(ExampleDriver.class);

    private static final String CONFIG_FILE = "params.properties";

    private static final String DEFAULT_TABLE_NAME = "__example_table";

    private static final String DEFAULT_COL_FAMILY = "family";

    /**
     * Shared state that main fills once; both init methods read it, so main must load it before
     * either of them is called.
     */
    private static Properties properties;

    /**
     * 入口函数
     *
     * @param args 未使用，参数从配置文件读取
     * @throws IOException when loading the config file failed
     */
    public static void main(String[] args) throws IOException {
        properties = new Properties();
        try (InputStream in = ExampleDriver.class.getClassLoader().getResourceAsStream(CONFIG_FILE)) {
            properties.load(in);
        }
        runAkSk();
    }

    /**
     * 使用Token认证, 测试CloudTable Serverless的数据操作接口
     */
    private static void runToken() {
        logger.info("************************************TOKEN********************************************");
        ServerlessExample example = initTokenExample();

        // Capacity units and pre-split range
        example.setWcuMin("101");
        example.setWcuMax("102");
        example.setRcuMin("103");
        example.setRcuMax("104");
        example.setPreSplitStartIndex("1");
        example.setPreSplitEndIndex("10");
        try {
            runDmlExamples(example);
            runDdlExamples(example);
        } finally {
            example.close();
        }
        logger.info("**************************************END********************************************");
    }

    /**
     * 使用AK&SK认证, 测试CloudTable Serverless的数据操作接口
     */
    private static void runAkSk() {
        logger.info("************************************AKSK*********************************************");
        final ServerlessExample example = initAkSkExample();
        // Data operations run before management ones, and the finally block closes the example
        // even if either run throws; in that case the END line is not logged.
        try {
            runDmlExamples(example);
            runDdlExamples(example);
        } finally {
            example.close();
        }
        logger.info("*************************************END*********************************************");
    }

    private static void runDmlExamples(ServerlessExample example) {
        String rowKey1;
        String rowKey2;
        String rowKey3;
        String cf;
        String qualifier;
        String value;
        String result;
        List<Put> puts;
        int sum;
        Map<String, String> getResults;

        logger.info("--------------------------------- DML examples begin ---------------------------------");
        // Makes sure the table exists before the first put; on a fresh setup this creates the
        // namespace and then the table.
        createTableIfNotExists(example);

        List<String> columnFamilies = example.getColFamilies();
        rowKey1 = "user1";
        rowKey2 = "user2";
        rowKey3 = "user3";
        // Every cell written below goes to the first entry of the column-family list the example
        // reports.
        cf = columnFamilies.get(0);
        qualifier = "key";
        value = "value";
        example.put(rowKey1, cf, qualifier, value);
        result = example.get(rowKey1, cf, qualifier);
        logger.info("result:" + result);

        sum = 5;
        // Three batches of five Puts, one batch per row key, give 15 Puts, each row receiving
        // qualifiers key_0 to key_4.
        puts = preparePutsData(rowKey1, cf, 5);
        puts.addAll(preparePutsData(rowKey2, cf, 5));
        puts.addAll(preparePutsData(rowKey3, cf, 5));

        example.puts(puts);
        getResults = example.gets(rowKey1, cf);

        logger.info("--------------------Get Results--------------------");
        for (Map.Entry<String, String> entry : getResults.entrySet()) {
            logger.info("key:{}    value:{}", entry.getKey(), entry.getValue());
        }
        logger.info("---------------------------------------------------");

        example.scan(2);
        getResults = example.scan(cf, qualifier);
        logger.info("-------------------Scan Results--------------------");
        for (Map.Entry<String, String> entry : getResults.entrySet()) {
            logger.info("Key:{}    value:{}", entry.getKey(), entry.getValue());
        }
        logger.info("---------------------------------------------------");

        // Removes one cell of user1, then the whole rows user2 and user3, and then drops the table
        // and namespace so the DDL run that follows begins by creating them again.
        example.delete(rowKey1, cf, qualifier);
        List<String> rowKeys = new ArrayList<String>();
        rowKeys.add(rowKey2);
        rowKeys.add(rowKey3);
        example.deleteRowKeys(rowKeys);
        example.deleteTable();
        deleteNamespace(example);
        logger.info("--------------------------------- DML examples over ---------------------------------");
    }

    private static ServerlessExample initTokenExample() {
        // The assert only fires when assertions are enabled; otherwise a null field surfaces as a
        // NullPointerException on the next line.
        assert properties != null;
        String tableName = properties.getProperty("table", DEFAULT_TABLE_NAME);
        String cf = properties.getProperty("columnfamily", DEFAULT_COL_FAMILY);
        // Only the exact lowercase strings true and false are accepted here, and a missing key
        // defaults to true.
        boolean isHttps = ExampleDriver.convertStrToBoolean("https", properties.getProperty("https", "true"));
        String host = properties.getProperty("host");
        String projectId = properties.getProperty("projectid");
        String token = properties.getProperty("token");
        String namespaceName = properties.getProperty("namespace");
        // The token takes the place of the AK and SK pair, and the shorter argument list selects
        // the token constructor.
        return new ServerlessExample(tableName, namespaceName, Arrays.asList(cf), host, token, projectId, isHttps);
    }

    private static ServerlessExample initAkSkExample() {
        assert properties != null;
        String tableName = properties.getProperty("table", DEFAULT_TABLE_NAME);
        String cf = properties.getProperty("columnfamily", DEFAULT_COL_FAMILY);
        boolean isHttps = ExampleDriver.convertStrToBoolean("https", properties.getProperty("https", "true"));
        String host = properties.getProperty("host");
        String projectId = properties.getProperty("projectid");
        String ak = properties.getProperty("ak");
        String sk = properties.getProperty("sk");
        String namespaceName = properties.getProperty("namespace");
        return new ServerlessExample(tableName, namespaceName, Arrays.asList(cf), host, ak, sk, projectId, isHttps);
    }

    /**
     * Builds one Put per cell, all on the same row key; for sum 3 the cells are key_0/value_0,
     * key_1/value_1 and key_2/value_2, and a sum of zero or less gives an empty list.
     */
    private static List<Put> preparePutsData(String rowKey, String cf, int sum) {
        List<Put> puts = new ArrayList<Put>();
        for (int i = 0; i < sum; i++) {
            Put put = new Put(Bytes.toBytes(rowKey));
            put.addImmutable(Bytes.toBytes(cf), Bytes.toBytes("key_" + i), Bytes.toBytes("value_" + i));
            puts.add(put);
        }
        return puts;
    }

    /**
     * Parses a boolean strictly: unlike Boolean.valueOf, a value such as TRUE or yes is rejected
     * with an IllegalArgumentException that names the key, not the value.
     */
    private static boolean convertStrToBoolean(String key, String value) {
        if ("true".equals(value)) {
            return true;
        }
        if ("false".equals(value)) {
            return false;
        }
        throw new IllegalArgumentException(String.format("Invalid key[%s].", key));
    }

    private static void runDdlExamples(ServerlessExample example) {
        boolean result = false;
        String info;
        logger.info("--------------------------------- DDL examples begin ---------------------------------");
        // Steps follow dependency order: namespace before table, queries while the table exists,
        // then table deletion before namespace deletion.
        result = example.createNamespace();
        logger.info("create namespace result: {}.", result);

        info = example.listNamespaces();
        logger.info("list all namespaces result: {}.", info);

        info = example.queryNamespace();
        logger.info("query namespace result: {}", info);

        result = example.createTable();
        logger.info("create table result: {}.", result);

        info = example.listTablesInNamespace();
        logger.info("list all tables in the namespace, result: {}", info);

        result = example.isTableExist();
        logger.info("check table exists: {}.", result);

        info = example.queryTable();
        logger.info("query table result: {}.", info);

        info = example.queryTableRegions();
        logger.info("query table regions result: {}.", info);

        info = example.listTables();
        logger.info("list all tables result: {}.", info);

        // 删除表会导致所有的数据都无法继续访问，请在验证完examples的功能后调用
        result = example.deleteTable();
        logger.info("delete table result: {}", result);

        result = deleteNamespace(example);
        logger.info("delete namespace result: {}", result);

        logger.info("--------------------------------- DDL examples over ---------------------------------");
    }

    /**
     * Polls up to 30 times, one second apart, for the table to disappear, and deletes the
     * namespace only once it has. If the table still exists after about 30 seconds, it returns
     * false without trying the deletion.
     */
    private static boolean deleteNamespace(ServerlessExample example) {
        boolean result = false;
        int totalRetryNum = 30;
        while (totalRetryNum-- > 0) {
            if (example.isTableExist()) {
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                    // An interrupt is only printed, and polling goes on with the next attempt.
                    e.printStackTrace();
                }
            } else {
                result = example.deleteNamespace();
                logger.info("delete namespace result: {}.", result);
                break;
            }
        }
        return result;
    }

    private static void createTableIfNotExists(ServerlessExample example) {
        if (!example.isTableExist()) {
            // Short-circuit evaluation skips table creation when namespace creation reports false,
            // and either false result aborts the run with a RuntimeException; an existing table
            // skips both calls.
            if (!example.createNamespace() || !example.createTable()) {
                throw new RuntimeException("Creating table failure!");
            }
        }
    }
}
