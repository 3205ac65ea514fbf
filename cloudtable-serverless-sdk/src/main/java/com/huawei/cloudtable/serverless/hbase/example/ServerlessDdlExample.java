/*
 * Runs a sequence of namespace and table DDL calls against the serverless service through the
 * HBase Admin API. main loads parameters from a properties file, builds a Configuration with
 * endpoint, project, SSL and credential keys, and opens a ServerlessConnection and Admin held in
 * static fields. It then creates a namespace, lists and queries it, creates a table with two
 * column families, inspects and lists tables, and deletes the table before the namespace. Cleanup
 * runs in a finally block, removing whatever still exists and closing the admin and connection.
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
import org.apache.hadoop.hbase.HBaseConfiguration;
import org.apache.hadoop.hbase.HRegionInfo;
import org.apache.hadoop.hbase.HTableDescriptor;
import org.apache.hadoop.hbase.NamespaceDescriptor;
import org.apache.hadoop.hbase.TableName;
import org.apache.hadoop.hbase.client.Admin;
import org.apache.hadoop.hbase.client.Connection;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Serverless DDL example.
 */
public class ServerlessDdlExample {

    private static final Logger logger = LoggerFactory.getLogger(ServerlessDdlExample.class);
    private static final String CONFIG_FILE = "params.properties";

    /**
     * Filled by prepareEnvironment; namespace steps use namespaceName and table steps use
     * standardName.
     */
    private static String tableName;
    private static String namespaceName;
    private static String standardName;

    /**
     * Shared by every step; admin stays null if preparation fails, and clean uses that to skip its
     * work.
     */
    private static Connection connection;
    private static Admin admin;

    public static void main(String[] args) throws IOException {
        // Only IOException is caught and logged; clean runs in finally, and an IOException thrown
        // by clean itself propagates out of main.
        try {
            prepareEnvironment();
            runDdl();
        } catch (IOException e) {
            logger.error("Exception while creating connection: {}.", e.toString());
        } finally {
            clean();
        }
    }

    private static void prepareEnvironment() throws IOException {
        // All settings come from the properties file read by PreParametersUtils.
        PreParameters parameters = PreParametersUtils.prepare(CONFIG_FILE);
        tableName = parameters.getTableName();
        namespaceName = parameters.getNamespaceName();
        standardName = parameters.getStandardName();

        // create connection
        Configuration conf = HBaseConfiguration.create();
        // Only keys from the list in ServerlessConnection.loadConf reach its ServerlessConf, so
        // these names must match it.
        conf.set("serverless.client.endpoint", parameters.getHost());
        conf.set("serverless.client.projectid", parameters.getProjectId());
        // Stored with setBoolean, so the connection reads it back as the string true or false.
        conf.setBoolean("serverless.client.sslenable", parameters.isHttps());

        conf.set("serverless.client.authtype", parameters.getAuthType());

        // An auth type equal to the AKSK enum name selects access key and secret; any other value,
        // null included, falls back to the token.
        if (AuthType.AKSK.name().equals(parameters.getAuthType())) {
            conf.set("serverless.client.accesskeyid", parameters.getAk());
            conf.set("serverless.client.accesskeysecret", parameters.getSk());
        } else {
            conf.set("serverless.client.token", parameters.getToken());
        }

        // The admin is created right after the connection and reused by every DDL step.
        connection = new ServerlessConnection(conf);
        admin = connection.getAdmin();
    }

    /**
     * The namespace must exist before the table is created, and the table is deleted before the
     * namespace because deleteNamespace waits until the namespace lists no tables.
     */
    private static void runDdl() throws IOException {
        logger.info("--------------------------------- DDL examples begin ---------------------------------");

        createNamespace();

        listNamespaces();

        queryNamespace();

        createTable();

        listTablesByNamespace();

        isTableExist();

        queryTable();

        queryTableRegions();

        listTables();

        deleteTable();

        deleteNamespace();

        logger.info("--------------------------------- DDL examples over ---------------------------------");
    }

    private static void clean() throws IOException {
        // Nothing was opened when preparation failed before the admin was made.
        if (null == admin) {
            return;
        }
        logger.info("--------------------------------- Clean environment begin---------------------------------");
        // After a full run the table and namespace are already gone, so these checks find nothing;
        // after a partial run they remove what was left. The finally closes admin, then
        // connection, even if a delete throws.
        try {
            if (isTableExist()) {
                deleteTable();
            }

            NamespaceDescriptor descriptor = queryNamespace();
            if (null != descriptor) {
                deleteNamespace();
            }
        } finally {
            admin.close();
            connection.close();
        }
        logger.info("--------------------------------- Clean environment over---------------------------------");
    }

    private static void createNamespace() throws IOException {
        CreateNamespaceReq req = buildCreateNamespaceRequest();
        NamespaceDescriptor descriptor = ServerlessAdaptor.buildNamespaceDescriptor(req);
        logger.info("Create namespace begin: {}.", descriptor.toString());
        admin.createNamespace(descriptor);
        logger.info("Create namespace success: {}.", descriptor.toString());
    }

    private static void listNamespaces() throws IOException {
        NamespaceDescriptor[] descriptors = admin.listNamespaceDescriptors();
        logger.info("List namespaces: ");
        for (int i = 0; i < descriptors.length; i++) {
            logger.info("[{}] namespace info: {}.", i, descriptors[i]);
        }
    }

    private static NamespaceDescriptor queryNamespace() throws IOException {
        // A null descriptor is treated as a missing namespace, and clean relies on this null.
        NamespaceDescriptor descriptor = admin.getNamespaceDescriptor(namespaceName);
        if (null == descriptor) {
            logger.info("namespace {} is not exist.", namespaceName);
            return null;
        } else {
            logger.info("Query namespace {} info: {}. ", namespaceName, descriptor);
            return descriptor;
        }
    }

    private static void listTablesByNamespace() throws IOException {
        TableName[] tableNames = admin.listTableNamesByNamespace(namespaceName);
        logger.info("List tables' names by namespace {}, tables info: {}.", namespaceName, tableNames);
    }

    private static void listTables() throws IOException {
        TableName[] tableNames = admin.listTableNames();
        logger.info("List tables' names, tables info: ");
        for (int i = 0; i < tableNames.length; i++) {
            logger.info("[{}] table: {}.", i, tableNames[i]);
        }
    }

    private static void deleteNamespace() throws IOException {
        // Polls once per second until the namespace lists no tables; i passes values 0 to 20, so
        // the check fails on the 22nd listing after 21 sleeps, about 21 seconds, and the method
        // logs an error and returns without deleting.
        int tryNum = 20;
        int i = 0;
        while (true) {
            TableName[] tableNames = admin.listTableNamesByNamespace(namespaceName);
            logger.info("namespace {} has tables: {}.", namespaceName, tableNames);
            // A null result counts the same as an empty array.
            if (null == tableNames || 0 == tableNames.length) {
                logger.info("Delete namespace {} begin.", namespaceName);
                break;
            }
            if (i++ > tryNum) {
                logger.error("Delete namespace {} failed.", namespaceName);
                return;
            }
            try {
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }

        admin.deleteNamespace(namespaceName);
        logger.info("Delete namespace {} over.", namespaceName);
    }

    private static void createTable() throws IOException {
        CreateTableReq req = buildCreateTableRequest();
        HTableDescriptor descriptor = ServerlessAdaptor.buildHTableDescriptor(req);
        logger.info("Create table begin: {}.", descriptor.getNameAsString());
        admin.createTable(descriptor);
        logger.info("Create table success: {}.", descriptor.getNameAsString());
    }

    private static boolean isTableExist() throws IOException {
        // Existence is judged by isTableAvailable on standardName.
        boolean ret = admin.isTableAvailable(TableName.valueOf(standardName));
        logger.info("Check table {} is exist: {}.", standardName, ret);
        return ret;
    }

    private static void queryTable() throws IOException {
        HTableDescriptor tableDescriptor = admin.getTableDescriptor(TableName.valueOf(standardName));
        logger.info("Query table {} info: {}.", standardName, tableDescriptor);
    }

    private static void queryTableRegions() throws IOException {
        List<HRegionInfo> regionInfos = admin.getTableRegions(TableName.valueOf(standardName));
        logger.info("Query table {} regions info: {}.", standardName, regionInfos);
    }

    private static void deleteTable() throws IOException {
        admin.deleteTable(TableName.valueOf(standardName));
        logger.info("Delete table {} over.", standardName);
    }

    private static CreateNamespaceReq buildCreateNamespaceRequest() {
        CreateNamespaceReq req = new CreateNamespaceReq();
        req.setName(namespaceName);

        Map<String, String> properties = new HashMap<>();
        // These are the two keys ServerlessAdaptor.buildNamespaceDescriptor reads.
        properties.put("Type", NamespaceType.PERFORMANCE.toString());
        properties.put("Description", "The namespace will be created.");

        req.setProperties(properties);

        return req;
    }

    private static CreateTableReq buildCreateTableRequest() {
        CreateTableReq req = new CreateTableReq();
        req.setName(standardName);

        List<ColumnSchema> columnSchemas = new ArrayList<>();

        ColumnSchema column1 = new ColumnSchema();
        column1.setName("f1");
        // Version and TTL are strings that the adaptor parses to 2 and -1, so they must stay
        // numeric.
        column1.setVersion("2");
        column1.setTtl("-1");
        columnSchemas.add(column1);

        ColumnSchema column2 = new ColumnSchema();
        column2.setName("f2");
        column2.setVersion("2");
        column2.setTtl("-1");
        columnSchemas.add(column2);

        req.setColumnSchemas(columnSchemas);

        // All four CU bounds are non-empty, so the adaptor writes all four keys.
        req.setRcuMin("1000");
        req.setRcuMax("1000");
        req.setWcuMin("1000");
        req.setWcuMax("1000");

        // Start and end chars, backup policy, S3 path and method are not set here; only the two
        // indexes are.
        req.setPreSplitStartIndex("1");
        req.setPreSplitEndIndex("2");

        req.setDescription("Hello CloudTable Serverless!");

        return req;
    }

}
