/*
 * Wraps a serverless HBase REST service so that one table and its namespace can be managed and
 * read or written from a single object. A constructor checks its arguments, builds one
 * ServerlessClient (with either an access/secret key pair or a token), then init() hands that same
 * client to an admin for namespace and table operations and to a table handle for row operations.
 * Most methods catch IOException and report failure as false, null or an empty map; isTableExist
 * instead rethrows it unchecked. The capacity and pre-split setters only matter if called before
 * createTable, and close() shuts down the client that both handles share.
 */
package com.huawei.cloudtable.serverless.example;

import com.huawei.cloudtable.serverless.client.ServerlessClient;
import com.huawei.cloudtable.serverless.common.Constants;

import java.io.Closeable;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.apache.hadoop.hbase.Cell;
import org.apache.hadoop.hbase.CellUtil;
import org.apache.hadoop.hbase.HBaseConfiguration;
import org.apache.hadoop.hbase.HColumnDescriptor;
import org.apache.hadoop.hbase.HTableDescriptor;
import org.apache.hadoop.hbase.KeyValue;
import org.apache.hadoop.hbase.TableName;
import org.apache.hadoop.hbase.client.Delete;
import org.apache.hadoop.hbase.client.Get;
import org.apache.hadoop.hbase.client.Put;
import org.apache.hadoop.hbase.client.Result;
import org.apache.hadoop.hbase.client.ResultScanner;
import org.apache.hadoop.hbase.client.Scan;
import org.apache.hadoop.hbase.rest.client.RemoteHTable;
import org.apache.hadoop.hbase.rest.client.ServerlessHTable;
import org.apache.hadoop.hbase.rest.client.ServerlessRemoteAdmin;
import org.apache.hadoop.hbase.rest.model.NamespacesInstanceModel;
import org.apache.hadoop.hbase.rest.model.NamespacesModel;
import org.apache.hadoop.hbase.rest.model.TableInfoModel;
import org.apache.hadoop.hbase.rest.model.TableListModel;
import org.apache.hadoop.hbase.rest.model.TableSchemaModel;
import org.apache.hadoop.hbase.util.Bytes;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ServerlessExample implements Closeable, Constants {
    private static final Logger LOG = LoggerFactory.getLogger(ServerlessExample.class);
    /**
     * Built once by a constructor and shared by admin and hTable, so shutting it down disables
     * both.
     */
    private ServerlessClient serverlessClient;
    private ServerlessRemoteAdmin admin;
    private RemoteHTable hTable;

    private String namespaceName;
    /**
     * Holds the namespace-qualified name (for example "ns:orders") whenever a namespace other than
     * "default" is given, so every admin and row call targets that namespace.
     */
    private String tableName;
    private String host;
    /**
     * Stays empty when the token constructor is used, just as token stays empty under the key-pair
     * constructor.
     */
    private String accessKey = "";
    private String secretKey = "";
    private String projectID = "";
    private String token = "";
    private boolean isHttps = true;
    private List<String> colFamilies;
    private String wcuMin;
    private String wcuMax;
    private String rcuMin;
    private String rcuMax;
    private String preSplitStartIndex;
    private String preSplitEndIndex;

    public ServerlessExample(String tableName, String namespaceName, List<String> colFamilies, String host,
                             String accessKey, String secretKey, String projectID, boolean isHttps) {
        this.tableName = tableName;
        this.namespaceName = namespaceName;
        this.colFamilies = colFamilies;
        this.host = host;
        this.accessKey = accessKey;
        this.secretKey = secretKey;
        this.projectID = projectID;
        this.isHttps = isHttps;

        errorIfEmptyString("tableName", tableName);
        errorIfEmptyString("host", host);
        errorIfEmptyString("accessKey", accessKey);
        errorIfEmptyString("secretKey", secretKey);
        errorIfEmptyString("projectID", projectID);

        // The field falls back to "default", but the prefix check below still tests the parameter,
        // so a null or empty namespace leaves the table name unqualified.
        if (StringUtils.isEmpty(namespaceName)) {
            this.namespaceName = "default";
        }

        // Example: namespace "ns" and table "orders" give "ns:orders"; namespace "default" or an
        // empty one leaves "orders".
        if (StringUtils.isNotEmpty(namespaceName) && !namespaceName.equals("default")) {
            this.tableName = namespaceName + ":" + tableName;
        }

        if (null == colFamilies || colFamilies.isEmpty()) {
            throw new IllegalArgumentException("Empty col families!");
        }
        // The client must exist and tableName must be final before init(), since init() reads
        // both.
        this.serverlessClient = createSSLClientWithAKSK();
        init();
    }

    public ServerlessExample(String tableName, String namespaceName, List<String> colFamilies, String host,
                             String token, String projectID, boolean isHttps) {
        this.tableName = tableName;
        this.namespaceName = namespaceName;
        this.colFamilies = colFamilies;
        this.host = host;
        this.token = token;
        this.projectID = projectID;
        this.isHttps = isHttps;

        errorIfEmptyString("tableName", tableName);
        errorIfEmptyString("host", host);
        errorIfEmptyString("token", token);
        errorIfEmptyString("projectID", projectID);

        if (StringUtils.isEmpty(namespaceName)) {
            this.namespaceName = "default";
        }

        if (StringUtils.isNotEmpty(namespaceName) && !namespaceName.equals("default")) {
            this.tableName = namespaceName + ":" + tableName;
        }

        if (null == colFamilies || colFamilies.isEmpty()) {
            throw new IllegalArgumentException("Empty column families!");
        }
        // Same ordering as the key-pair constructor: validate, qualify the name, build the client,
        // then build the admin and table handles on it.
        this.serverlessClient = createClientWithToken();
        init();
    }


    private void init() {
        // A fresh HBase configuration is passed; the REST client used for requests is the shared
        // serverlessClient.
        this.admin = new ServerlessRemoteAdmin(serverlessClient, HBaseConfiguration.create());
        this.hTable = new ServerlessHTable(serverlessClient, this.tableName);
    }

    /**
     * init ServerlessClient with AK/SK
     */
    public ServerlessClient createSSLClientWithAKSK() {
        return new ServerlessClient(host, projectID, isHttps, accessKey, secretKey);
    }

    /**
     * init ServerlessClient with Token
     */
    public ServerlessClient createClientWithToken() {
        return new ServerlessClient(host, projectID, isHttps, token);
    }

    /**
     * create namespace
     */
    public boolean createNamespace() {
        try {
            // Creation is skipped when the namespace is already there, so this returns true for an
            // existing namespace as well as a new one.
            if (!this.admin.namespaceExists(this.namespaceName)) {
                this.admin.createNamespace(this.namespaceName);
            }
            LOG.info("create namespace {} success!", this.namespaceName);
            return true;
        } catch (IOException e) {
            LOG.error("create namespace {} failed!, exception: {}.", this.namespaceName, e);
            return false;
        }
    }

    /**
     * query namespace
     */
    public String queryNamespace() {
        try {
            // Returns null both when the namespace is absent and when the request fails, so
            // callers cannot tell those cases apart from the return value.
            NamespacesInstanceModel result = this.admin.queryNamespace(this.namespaceName);
            if (null != result) {
                LOG.info("query namespace {} success, body: {}.", this.namespaceName, result.toString());
                return result.toString();
            }
            LOG.info("query namespace {} failed, the namespace doesn't exist.", this.namespaceName);
        } catch (IOException e) {
            LOG.error("query namespace {} failed!, exception: {}.", this.namespaceName, e);
        }
        return null;
    }

    /**
     * delete namespace
     */
    public boolean deleteNamespace() {
        try {
            // Mirrors createNamespace: an absent namespace is not an error and still yields true.
            if (this.admin.namespaceExists(this.namespaceName)) {
                this.admin.deleteNamespace(this.namespaceName);
            }
            LOG.info("delete namespace {} success!", this.namespaceName);
            return true;
        } catch (IOException e) {
            LOG.error("delete namespace {} failed!, exception: {}.", this.namespaceName, e);
            return false;
        }
    }

    /**
     * list all namespaces
     */
    public String listNamespaces() {
        try {
            NamespacesModel result = this.admin.listNamespaces();
            if (null != result) {
                LOG.info("list namespaces success! list: \n{}", result.toString());
                return result.toString();
            }
            LOG.info("list namespaces failed, no namespace exists.");
        } catch (IOException e) {
            LOG.error("list namespaces failed!, exception: {}.", e);
        }
        return null;
    }

    /**
     * list tables in the namespace
     */
    public String listTablesInNamespace() {
        try {
            // Lists by the plain namespace field, not the qualified tableName.
            TableListModel result = this.admin.listTablesInNamespace(this.namespaceName);
            if (null != result) {
                LOG.info("list tables in namespace:{} success! list: {}", this.namespaceName, result.toString());
                return result.toString();
            }
            LOG.info("list tables in namespace:{} failed, the namespace doesn't exist.", this.namespaceName);
        } catch (IOException e) {
            LOG.error("list table in namespace:{} failed!, exception: {}.", this.namespaceName, e);
        }
        return null;
    }

    /**
     * create table
     */
    public boolean createTable() {
        try {
            TableName tableInfo = TableName.valueOf(this.tableName);
            HTableDescriptor tableDesc = new HTableDescriptor(tableInfo);
            // Every listed family is added; the constructor has already rejected a null or empty
            // list, so the descriptor always has at least one family.
            for (String colFamily : this.colFamilies) {
                tableDesc.addFamily(new HColumnDescriptor(colFamily.getBytes()));
            }
            // Capacity and pre-split attributes must be set on the descriptor before the create
            // request, because they travel with it.
            setTableConfig(tableDesc);
            this.admin.createTable(tableDesc);
            LOG.info("create table {} success!", this.tableName);
            return true;
        } catch (IOException e) {
            LOG.error("create table {} failed: {}.", this.tableName, e);
            return false;
        }
    }

    /**
     * Copies each optional capacity or pre-split setting into the descriptor only when it is
     * non-null and non-empty, so unset values are simply omitted rather than sent as blanks.
     */
    private void setTableConfig(HTableDescriptor tableDesc) {
        if (StringUtils.isNotEmpty(this.getRcuMin())) {
            tableDesc.setValue("RCUMin", this.getRcuMin());
        }
        if (StringUtils.isNotEmpty(this.getRcuMax())) {
            tableDesc.setValue("RCUMax", this.getRcuMax());
        }

        if (StringUtils.isNotEmpty(this.getWcuMin())) {
            tableDesc.setValue("WCUMin", this.getWcuMin());
        }
        if (StringUtils.isNotEmpty(this.getWcuMax())) {
            tableDesc.setValue("WCUMax", this.getWcuMax());
        }
        if (StringUtils.isNotEmpty(this.getPreSplitStartIndex())) {
            tableDesc.setValue("PreSplitStartIndex", this.getPreSplitStartIndex());
        }

        if (StringUtils.isNotEmpty(this.getPreSplitEndIndex())) {
            tableDesc.setValue("PreSplitEndIndex", this.getPreSplitEndIndex());
        }
    }

    /**
     * query schema of the table
     */
    public String queryTable() {
        try {
            TableSchemaModel result = this.admin.queryTable(this.tableName);
            if (null != result) {
                LOG.info("query table {} success, body: {}.", this.tableName, result.toString());
                return result.toString();
            }
            LOG.info("query table {} failed, the table doesn't exist.", this.tableName);
        } catch (IOException e) {
            LOG.error("query table {} failed: {}.", this.tableName, e);
        }
        return null;
    }

    /**
     * query regions of the table
     */
    public String queryTableRegions() {
        try {
            TableInfoModel result = this.admin.queryTableRegions(this.tableName);
            if (null != result) {
                LOG.info("query table {} regions success, body: {}.", this.tableName, result.toString());
                return result.toString();
            }
            LOG.info("query table {} regions failed, the table doesn't exist.", this.tableName);
        } catch (IOException e) {
            LOG.error("query regions table {} failed: {}.", this.tableName, e);
        }
        return null;
    }

    /**
     * delete table
     */
    public boolean deleteTable() {
        try {
            // Unlike the other admin methods, success is not logged here; only a failure is.
            this.admin.deleteTable(this.tableName);
            return true;
        } catch (IOException e) {
            LOG.error("delete table {} failed: {}.", this.tableName, e);
            return false;
        }
    }

    /**
     * list all tables
     */
    public String listTables() {
        try {
            TableListModel result = this.admin.getTableList();
            if (null != result) {
                LOG.info("list all tables success, list: {}.", result.toString());
                return result.toString();
            }
            LOG.info("list all tables failed.");
        } catch (IOException e) {
            LOG.error("list all tables failed, exception: {}.", e);
        }
        return null;
    }

    /**
     * check if the table is available
     */
    public boolean isTableExist() {
        try {
            // Failure is rethrown as an unchecked exception, so callers cannot read false as
            // "request failed".
            return this.admin.isTableAvailable(this.tableName);
        } catch (IOException e) {
            LOG.error("checking table available failure! tableName: {}, exception: {}.", this.tableName, e);
            throw new RuntimeException(e);
        }
    }

    /**
     * get all values of a column family in a row
     */
    public Map<String, String> gets(String rowkey, String colFamily) {
        LOG.info("getValues rowkey:" + rowkey + ",colFamily:" + colFamily);
        // Keyed by column qualifier; if two cells share a qualifier, the one later in rawCells
        // overwrites the earlier.
        Map<String, String> valueMap = new HashMap<String, String>();
        try {
            Get get = new Get(Bytes.toBytes(rowkey));
            get.addFamily(Bytes.toBytes(colFamily));
            Result result = this.hTable.get(get);
            // No cells or no result yields an empty map, which is also what an IOException yields.
            if (null == result || null == result.rawCells()) {
                LOG.error("getting key value failure!");
                return valueMap;
            }
            for (Cell cell : result.rawCells()) {
                valueMap.put(Bytes.toString(CellUtil.cloneQualifier(cell)), Bytes.toString(CellUtil.cloneValue(cell)));
            }
        } catch (IOException e) {
            LOG.error("get values failed.", e);
        }
        return valueMap;
    }

    /**
     * get value of a column
     */
    public String get(String rowkey, String colFamily, String colName) {
        LOG.info("getValues rowkey:" + rowkey + ",colFamily:" + colFamily + ",colName:" + colName);
        String value = null;
        try {
            Get get = new Get(Bytes.toBytes(rowkey));
            // Restricting the Get to one column keeps the response to that cell only.
            get.addColumn(Bytes.toBytes(colFamily), Bytes.toBytes(colName));
            Result result = this.hTable.get(get);
            byte[] valueBytes = result.getValue(Bytes.toBytes(colFamily), Bytes.toBytes(colName));
            // Null means the column has no value in that row, or the read failed.
            value = (null == valueBytes) ? null : Bytes.toString(valueBytes);
        } catch (IOException e) {
            LOG.error("get values failed.", e);
        }
        return value;
    }

    public boolean delete(String rowKey, String colFamily, String qualifier) {
        Delete delete = new Delete(Bytes.toBytes(rowKey));
        // In the HBase client, addColumn removes only the latest version of the cell; other
        // columns and older versions stay.
        delete.addColumn(Bytes.toBytes(colFamily), Bytes.toBytes(qualifier));
        try {
            this.hTable.delete(delete);
            return true;
        } catch (IOException e) {
            LOG.error("deleting failure!", e);
            return false;
        }
    }

    public boolean deleteRowKeys(List<String> rowKeys) {
        List<Delete> deletes = new ArrayList<>();
        for (String rowKey : rowKeys) {
            // A Delete with no family or column removes the whole row.
            Delete delete = new Delete(Bytes.toBytes(rowKey));
            deletes.add(delete);
        }
        try {
            // Sent as one batch call; an exception returns false without reporting which rows were
            // removed.
            this.hTable.delete(deletes);
            return true;
        } catch (IOException e) {
            LOG.error("deleting failure!", e);
            return false;
        }
    }

    /**
     * put value of a column
     */
    public boolean put(String rowkey, String colFamily, String colName, String value) {
        boolean putSuccess;
        try {
            Put put = new Put(Bytes.toBytes(rowkey));
            // The row key is repeated inside the KeyValue; it must match the Put's row for the
            // cell to be accepted, and no timestamp is given so the server assigns one.
            put.add(new KeyValue(Bytes.toBytes(rowkey),
                    Bytes.toBytes(colFamily),
                    Bytes.toBytes(colName),
                    Bytes.toBytes(value)));
            this.hTable.put(put);
            putSuccess = true;
        } catch (IOException e) {
            LOG.error("put values failed.", e);
            putSuccess = false;
        }
        return putSuccess;
    }

    public boolean puts(List<Put> puts) {
        // Unlike put, an empty or null batch is a programming error and throws instead of
        // returning false.
        if (null == puts || puts.isEmpty()) {
            throw new IllegalArgumentException("Invalid puts!");
        }
        boolean putSuccess;
        try {
            this.hTable.put(puts);
            putSuccess = true;
        } catch (IOException e) {
            LOG.error("put values failed.", e);
            putSuccess = false;
        }
        return putSuccess;
    }

    /**
     * scan table
     */
    public Map<String, String> scan(String colFamily, String colName) {
        LOG.info("scanValues colFamily:" + colFamily + ",colName:" + colName);
        Map<String, String> scanValues = new HashMap<>();
        ResultScanner rs = null;
        try {
            Scan scan = new Scan();
            // No start or stop row is set, so this walks the whole table, fetching only the one
            // column.
            scan.addColumn(Bytes.toBytes(colFamily), Bytes.toBytes(colName));
            rs = this.hTable.getScanner(scan);
            Result result = rs.next();
            while (result != null) {
                byte[] valueBytes = result.getValue(Bytes.toBytes(colFamily), Bytes.toBytes(colName));
                String value = (null == valueBytes) ? null : Bytes.toString(valueBytes);
                // Rows lacking the column are left out of the map, so its size counts only rows
                // that have a value.
                if (null != value) {
                    String rowKey = Bytes.toString(result.getRow());
                    scanValues.put(rowKey, value);
                }
                result = rs.next();
            }
        } catch (IOException e) {
            LOG.error("scan values failed.", e);
        } finally {
            // The scanner is closed in every case, including after an exception, to release its
            // server-side resources.
            if (null != rs) {
                rs.close();
            }
        }
        return scanValues;
    }


    /**
     * Logs every row of the table; nothing is returned.
     */
    public void scan(int batchRows) {
        ResultScanner scanner = null;
        try {
            Scan scan = new Scan();
            // setBatch caps the cells per Result, so a row wider than batchRows arrives and is
            // logged as several consecutive Results; for example a 10-cell row with batch 4
            // appears as parts of 4, 4 and 2 cells.
            scan.setBatch(batchRows);
            scanner = this.hTable.getScanner(scan);
            Result result = scanner.next();
            while (result != null) {
                LOG.info("scan row[" + result);
                result = scanner.next();
            }
        } catch (Exception e) {
            LOG.error("scan table failed.", e);
        } finally {
            if (null != scanner) {
                scanner.close();
            }
        }
    }

    @Override
    public void close() {
        // Guards against a client that was never built; admin and hTable become unusable
        // afterwards because they share this client.
        if (null != this.serverlessClient) {
            this.serverlessClient.shutdown();
        }
    }

    private void errorIfEmptyString(String key, String value) {
        // Rejects both null and "", naming the offending argument in the message.
        if (StringUtils.isEmpty(value)) {
            throw new IllegalArgumentException(String.format("[%s] could not be empty!", key));
        }
    }


    /*
                    getters and setters
     */
    public List<String> getColFamilies() {
        return colFamilies;
    }

    public String getWcuMin() {
        return wcuMin;
    }

    public void setWcuMin(String wcuMin) {
        this.wcuMin = wcuMin;
    }

    public String getWcuMax() {
        return wcuMax;
    }

    public void setWcuMax(String wcuMax) {
        this.wcuMax = wcuMax;
    }

    public String getRcuMin() {
        return rcuMin;
    }

    public void setRcuMin(String rcuMin) {
        this.rcuMin = rcuMin;
    }

    public String getRcuMax() {
        return rcuMax;
    }

    public void setRcuMax(String rcuMax) {
        this.rcuMax = rcuMax;
    }

    /**
     * Sent as the PreSplitStartIndex table attribute by setTableConfig; it has no effect on a
     * table that already exists.
     */
    public String getPreSplitStartIndex() {
        return preSplitStartIndex;
    }

    public void setPreSplitStartIndex(String preSplitStartIndex) {
        this.preSplitStartIndex = preSplitStartIndex;
    }

    public String getPreSplitEndIndex() {
        return preSplitEndIndex;
    }

    public void setPreSplitEndIndex(String preSplitEndIndex) {
        this.preSplitEndIndex = preSplitEndIndex;
    }
}
