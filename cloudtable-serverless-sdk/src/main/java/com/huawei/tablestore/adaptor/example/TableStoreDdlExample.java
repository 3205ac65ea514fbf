/*
 * Runs a fixed sequence of table definition operations against the service through a SyncClient.
 * The sequence creates a table with two integer primary keys and three integer defined columns,
 * lists tables, describes the table, raises its max versions, describes and lists again, and
 * finally deletes it. Connection settings and the table name come from params.properties through
 * PreParametersUtils. createClient must run first, because it sets the static tableName that the
 * create, describe, update and delete steps read. Service and client exceptions are logged and end
 * the run, and the client is shut down in every case.
 */
package com.huawei.tablestore.adaptor.example;

import com.alicloud.openservices.tablestore.ClientException;
import com.alicloud.openservices.tablestore.TableStoreException;
import com.alicloud.openservices.tablestore.model.CapacityUnit;
import com.alicloud.openservices.tablestore.model.CreateTableRequest;
import com.alicloud.openservices.tablestore.model.DefinedColumnSchema;
import com.alicloud.openservices.tablestore.model.DefinedColumnType;
import com.alicloud.openservices.tablestore.model.DeleteTableRequest;
import com.alicloud.openservices.tablestore.model.DescribeTableRequest;
import com.alicloud.openservices.tablestore.model.DescribeTableResponse;
import com.alicloud.openservices.tablestore.model.ListTableResponse;
import com.alicloud.openservices.tablestore.model.PrimaryKeySchema;
import com.alicloud.openservices.tablestore.model.PrimaryKeyType;
import com.alicloud.openservices.tablestore.model.ReservedThroughput;
import com.alicloud.openservices.tablestore.model.ReservedThroughputDetails;
import com.alicloud.openservices.tablestore.model.TableMeta;
import com.alicloud.openservices.tablestore.model.TableOptions;
import com.alicloud.openservices.tablestore.model.UpdateTableRequest;
import com.huawei.cloudtable.serverless.authorization.AuthType;
import com.huawei.cloudtable.serverless.common.PreParameters;
import com.huawei.cloudtable.serverless.common.util.PreParametersUtils;
import com.huawei.tablestore.adaptor.SyncClient;

import java.io.IOException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * TableStore DDL使用样例
 *
 */
public class TableStoreDdlExample {

    private static final Logger logger = LoggerFactory.getLogger(TableStoreDdlExample.class);

    private static final String CONFIG_FILE = "params.properties";

    private static final String PRIMARY_KEY_NAME_1 = "CellNumber";

    private static final String PRIMARY_KEY_NAME_2 = "StartTime";

    private static final String DEFINED_COL_NAME_1 = "CalledNumber";

    private static final String DEFINED_COL_NAME_2 = "Duration";

    private static final String DEFINED_COL_NAME_3 = "BaseStationNumber";

    /**
     * Set only by createClient; it stays null until then.
     */
    private static String tableName;

    public static void main(String[] args) throws IOException {

        // Called outside the try, so an IOException from reading the parameters leaves main before
        // any client exists and there is nothing to shut down.
        SyncClient client = createClient();
        // Each step needs the previous one, since the table must exist before it can be described
        // or updated. A failure in any step skips all later ones, including deleteTable.
        try {
            logger.info("--------------------------------- DDL examples begin ---------------------------------");

            // CreateTable操作示例
            createTable(client);

            // ListTable操作示例
            listTable(client);

            // DescribeTable操作示例
            describeTable(client);

            // UpdateTable操作示例
            updateTable(client);

            // DescribeTable操作示例
            describeTable(client);

            // ListTable操作示例
            listTable(client);

            // DeleteTable操作示例
            deleteTable(client);

            logger.info("--------------------------------- DDL examples over ---------------------------------");
        } catch (TableStoreException e) {
            logger.error("Operation executed failed, detail info: {}.", e.getMessage());
            return;
        } catch (ClientException e) {
            logger.error("Client executed failed, detail info:{}.", e.getMessage());
            return;
        } finally {
            // Runs on success and after either caught exception, releasing the client's resources.
            client.shutdown();
        }
    }

    private static SyncClient createClient() throws IOException {
        // Reads host, namespace, project, protocol, credentials and table name from the classpath
        // properties file.
        PreParameters parameters = PreParametersUtils.prepare(CONFIG_FILE);
        tableName = parameters.getTableName();
        String namespace = parameters.getNamespaceName();
        String host = parameters.getHost();
        String projectId = parameters.getProjectId();
        boolean isHttps = parameters.isHttps();
        String authType = parameters.getAuthType();
        // The match ignores case, so "aksk" also selects key pair authentication. Any other value,
        // including null, falls through to token authentication.
        if (AuthType.AKSK.name().equalsIgnoreCase(authType)) {
            String ak = parameters.getAk();
            String sk = parameters.getSk();
            return new SyncClient(host, ak, sk, namespace, projectId, isHttps);
        } else {
            String token = parameters.getToken();
            return new SyncClient(host, token, namespace, projectId, isHttps);
        }

    }

    private static void createTable(SyncClient client) {
        logger.info("Create table {} begin...", tableName);
        // 设置表的Schema
        TableMeta tableMeta = new TableMeta(tableName);
        // 添加PrimaryKey
        tableMeta.addPrimaryKeyColumn(new PrimaryKeySchema(PRIMARY_KEY_NAME_1, PrimaryKeyType.INTEGER));
        // Primary key order follows call order, so CellNumber is the first key column and
        // StartTime the second.
        tableMeta.addPrimaryKeyColumn(new PrimaryKeySchema(PRIMARY_KEY_NAME_2, PrimaryKeyType.INTEGER));
        // 添加Defined Column
        tableMeta.addDefinedColumn(new DefinedColumnSchema(DEFINED_COL_NAME_1, DefinedColumnType.INTEGER));
        // Defined columns are declared with a type but are not part of the primary key.
        tableMeta.addDefinedColumn(new DefinedColumnSchema(DEFINED_COL_NAME_2, DefinedColumnType.INTEGER));
        tableMeta.addDefinedColumn(new DefinedColumnSchema(DEFINED_COL_NAME_3, DefinedColumnType.INTEGER));

        // 设置表的数据有效期，单位秒，-1代表数据永不过期
        int timeToLive = -1;
        // 设置数据保留版本数（设置数据最大版本）
        int maxVersions = 1;

        // 设置读写预留吞吐量，单位为个
        int readCapacityUnit = 1000;
        // Reserves 1000 read and 1000 write capacity units, which describeTable later reads back
        // as RCU and WCU.
        int writeCapacityUnit = 1000;

        // 通过以上的参数来创建CreateTableRequest实例。
        TableOptions tableOptions = new TableOptions(timeToLive, maxVersions);
        ReservedThroughput reservedThroughput = new ReservedThroughput(
                new CapacityUnit(readCapacityUnit, writeCapacityUnit));
        // Bundles schema, options and throughput; the table is created with TTL -1 (never expire)
        // and one version per cell.
        CreateTableRequest request = new CreateTableRequest(tableMeta, tableOptions, reservedThroughput);

        client.createTable(request);
        logger.info("Create table {} success.", tableName);
    }

    private static void listTable(SyncClient client) {
        ListTableResponse response = client.listTable();
        logger.info("List tables' names, tables info: ");
        // The loop variable shadows the static tableName, so every returned table name is printed,
        // not just the example table.
        for (String tableName : response.getTableNames()) {
            logger.info("--> table name: {}.", tableName);
        }
    }

    private static void describeTable(SyncClient client) {
        logger.info("Describe table {} begin...", tableName);
        DescribeTableRequest request = new DescribeTableRequest(tableName);
        // 获取表的结构
        DescribeTableResponse response = client.describeTable(request);
        // 获取结构后，构造TableMeta
        TableMeta tableMeta = response.getTableMeta();
        logger.info("Table name: {}, primaryKeys: ", tableMeta.getTableName());
        // Keys are logged in schema order, matching the order they were added in createTable.
        for (PrimaryKeySchema primaryKeySchema : tableMeta.getPrimaryKeyList()) {
            logger.info("--> primaryKey: {}.", primaryKeySchema.toString());
        }
        // 获取该表TableOptions
        TableOptions tableOptions = response.getTableOptions();
        // 获取该表预留吞吐量
        ReservedThroughputDetails reservedThroughputDetails = response.getReservedThroughputDetails();

        // Reads capacity from the reserved throughput details rather than the request, so the
        // values logged are those the service reports.
        logger.info("TTL: {}, MaxVersions: {}, RCU: {}, WCU: {}.", tableOptions.getTimeToLive(),
                tableOptions.getMaxVersions(), reservedThroughputDetails.getCapacityUnit().getReadCapacityUnit(),
                reservedThroughputDetails.getCapacityUnit().getWriteCapacityUnit());
    }

    private static void updateTable(SyncClient client) {
        logger.info("Update table {} begin...", tableName);

        // 设置修改后的TableOptions
        int timeToLive = -1;
        // Raises max versions from 1 to 2 while keeping TTL at -1; the second describeTable in
        // main is there to show this change.
        int maxVersions = 2;
        TableOptions tableOptions = new TableOptions(timeToLive, maxVersions);

        UpdateTableRequest request = new UpdateTableRequest(tableName);
        // Only table options are set on the request, so reserved throughput is not part of this
        // update.
        request.setTableOptionsForUpdate(tableOptions);

        client.updateTable(request);
        logger.info("Update table {} success.", tableName);
    }

    private static void deleteTable(SyncClient client) {
        logger.info("Delete table {} begin...", tableName);
        DeleteTableRequest request = new DeleteTableRequest(tableName);
        // Runs last so that the earlier steps can use the table.
        client.deleteTable(request);
        logger.info("Delete table {} over.", tableName);
    }
}
