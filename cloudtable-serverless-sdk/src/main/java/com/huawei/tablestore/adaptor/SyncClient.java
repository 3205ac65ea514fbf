/*
 * Adapts the synchronous SyncClientInterface contract onto an HBase-style serverless connection,
 * scoped to one namespace. Table requests go through Admin: the table meta is stored in the table
 * description, and each table gets a single column family "f". Row requests are checked against
 * primary key schemas held in TableTypeCache, turned into Get, Put, Delete and Scan objects, and
 * run on a Table handle that is opened per call and closed in a finally block. Results come back
 * as Rows decoded through the same cached schemas. Operations with no mapping throw
 * UnsupportedOperationException.
 */
package com.huawei.tablestore.adaptor;

import com.alicloud.openservices.tablestore.AsyncClientInterface;
import com.alicloud.openservices.tablestore.ClientConfiguration;
import com.alicloud.openservices.tablestore.ClientException;
import com.alicloud.openservices.tablestore.SyncClientInterface;
import com.alicloud.openservices.tablestore.TableStoreException;
import com.alicloud.openservices.tablestore.core.auth.CredentialsProvider;
import com.alicloud.openservices.tablestore.core.utils.Pair;
import com.alicloud.openservices.tablestore.model.AbortTransactionRequest;
import com.alicloud.openservices.tablestore.model.AbortTransactionResponse;
import com.alicloud.openservices.tablestore.model.BatchGetRowRequest;
import com.alicloud.openservices.tablestore.model.BatchGetRowResponse;
import com.alicloud.openservices.tablestore.model.BatchWriteRowRequest;
import com.alicloud.openservices.tablestore.model.BatchWriteRowResponse;
import com.alicloud.openservices.tablestore.model.CapacityUnit;
import com.alicloud.openservices.tablestore.model.Column;
import com.alicloud.openservices.tablestore.model.ColumnType;
import com.alicloud.openservices.tablestore.model.ColumnValue;
import com.alicloud.openservices.tablestore.model.CommitTransactionRequest;
import com.alicloud.openservices.tablestore.model.CommitTransactionResponse;
import com.alicloud.openservices.tablestore.model.ComputeSplitsBySizeRequest;
import com.alicloud.openservices.tablestore.model.ComputeSplitsBySizeResponse;
import com.alicloud.openservices.tablestore.model.ConsumedCapacity;
import com.alicloud.openservices.tablestore.model.CreateIndexRequest;
import com.alicloud.openservices.tablestore.model.CreateIndexResponse;
import com.alicloud.openservices.tablestore.model.CreateTableRequest;
import com.alicloud.openservices.tablestore.model.CreateTableResponse;
import com.alicloud.openservices.tablestore.model.DeleteIndexRequest;
import com.alicloud.openservices.tablestore.model.DeleteIndexResponse;
import com.alicloud.openservices.tablestore.model.DeleteRowRequest;
import com.alicloud.openservices.tablestore.model.DeleteRowResponse;
import com.alicloud.openservices.tablestore.model.DeleteTableRequest;
import com.alicloud.openservices.tablestore.model.DeleteTableResponse;
import com.alicloud.openservices.tablestore.model.DescribeStreamRequest;
import com.alicloud.openservices.tablestore.model.DescribeStreamResponse;
import com.alicloud.openservices.tablestore.model.DescribeTableRequest;
import com.alicloud.openservices.tablestore.model.DescribeTableResponse;
import com.alicloud.openservices.tablestore.model.GetRangeRequest;
import com.alicloud.openservices.tablestore.model.GetRangeResponse;
import com.alicloud.openservices.tablestore.model.GetRowRequest;
import com.alicloud.openservices.tablestore.model.GetRowResponse;
import com.alicloud.openservices.tablestore.model.GetShardIteratorRequest;
import com.alicloud.openservices.tablestore.model.GetShardIteratorResponse;
import com.alicloud.openservices.tablestore.model.GetStreamRecordRequest;
import com.alicloud.openservices.tablestore.model.GetStreamRecordResponse;
import com.alicloud.openservices.tablestore.model.ListStreamRequest;
import com.alicloud.openservices.tablestore.model.ListStreamResponse;
import com.alicloud.openservices.tablestore.model.ListTableResponse;
import com.alicloud.openservices.tablestore.model.MultiRowQueryCriteria;
import com.alicloud.openservices.tablestore.model.PrimaryKey;
import com.alicloud.openservices.tablestore.model.PrimaryKeyColumn;
import com.alicloud.openservices.tablestore.model.PrimaryKeySchema;
import com.alicloud.openservices.tablestore.model.PrimaryKeyType;
import com.alicloud.openservices.tablestore.model.PutRowRequest;
import com.alicloud.openservices.tablestore.model.PutRowResponse;
import com.alicloud.openservices.tablestore.model.RangeIteratorParameter;
import com.alicloud.openservices.tablestore.model.RangeRowQueryCriteria;
import com.alicloud.openservices.tablestore.model.ReservedThroughput;
import com.alicloud.openservices.tablestore.model.Response;
import com.alicloud.openservices.tablestore.model.Row;
import com.alicloud.openservices.tablestore.model.RowChange;
import com.alicloud.openservices.tablestore.model.RowDeleteChange;
import com.alicloud.openservices.tablestore.model.RowPutChange;
import com.alicloud.openservices.tablestore.model.RowQueryCriteria;
import com.alicloud.openservices.tablestore.model.RowUpdateChange;
import com.alicloud.openservices.tablestore.model.SingleRowQueryCriteria;
import com.alicloud.openservices.tablestore.model.StartLocalTransactionRequest;
import com.alicloud.openservices.tablestore.model.StartLocalTransactionResponse;
import com.alicloud.openservices.tablestore.model.TableMeta;
import com.alicloud.openservices.tablestore.model.TableOptions;
import com.alicloud.openservices.tablestore.model.TimeRange;
import com.alicloud.openservices.tablestore.model.UpdateRowRequest;
import com.alicloud.openservices.tablestore.model.UpdateRowResponse;
import com.alicloud.openservices.tablestore.model.UpdateTableRequest;
import com.alicloud.openservices.tablestore.model.UpdateTableResponse;
import com.alicloud.openservices.tablestore.model.WideColumnIterator;
import com.alicloud.openservices.tablestore.model.filter.Filter;
import com.alicloud.openservices.tablestore.model.search.CreateSearchIndexRequest;
import com.alicloud.openservices.tablestore.model.search.CreateSearchIndexResponse;
import com.alicloud.openservices.tablestore.model.search.DeleteSearchIndexRequest;
import com.alicloud.openservices.tablestore.model.search.DeleteSearchIndexResponse;
import com.alicloud.openservices.tablestore.model.search.DescribeSearchIndexRequest;
import com.alicloud.openservices.tablestore.model.search.DescribeSearchIndexResponse;
import com.alicloud.openservices.tablestore.model.search.ListSearchIndexRequest;
import com.alicloud.openservices.tablestore.model.search.ListSearchIndexResponse;
import com.alicloud.openservices.tablestore.model.search.SearchRequest;
import com.alicloud.openservices.tablestore.model.search.SearchResponse;
import com.google.common.base.Preconditions;
import com.huawei.cloudtable.serverless.authorization.AuthType;
import com.huawei.cloudtable.serverless.common.ColumnSchema;
import com.huawei.cloudtable.serverless.common.CreateNamespaceReq;
import com.huawei.cloudtable.serverless.common.CreateTableReq;
import com.huawei.cloudtable.serverless.common.NamespaceType;
import com.huawei.cloudtable.serverless.common.util.TableNameUtils;
import com.huawei.cloudtable.serverless.hbase.ServerlessAdaptor;
import com.huawei.cloudtable.serverless.hbase.ServerlessConnection;
import com.huawei.tablestore.adaptor.cache.TableTypeCache;
import com.huawei.tablestore.adaptor.util.TableStoreUtil;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.NavigableMap;
import java.util.PriorityQueue;
import java.util.Queue;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.ExecutorService;

import org.apache.commons.lang.StringUtils;
import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.hbase.HBaseConfiguration;
import org.apache.hadoop.hbase.HTableDescriptor;
import org.apache.hadoop.hbase.NamespaceDescriptor;
import org.apache.hadoop.hbase.TableName;
import org.apache.hadoop.hbase.client.Admin;
import org.apache.hadoop.hbase.client.Delete;
import org.apache.hadoop.hbase.client.Get;
import org.apache.hadoop.hbase.client.Mutation;
import org.apache.hadoop.hbase.client.Put;
import org.apache.hadoop.hbase.client.Result;
import org.apache.hadoop.hbase.client.ResultScanner;
import org.apache.hadoop.hbase.client.Scan;
import org.apache.hadoop.hbase.client.Table;
import org.apache.hadoop.hbase.util.Bytes;

/**
 * Client bound to one namespace and one ServerlessConnection for its whole life. Every table name
 * a caller passes is qualified with the namespace before it reaches the store. Row-level responses
 * carry fixed placeholder ids and zero consumed capacity. Table-level responses are built from a
 * fresh, empty Response.
 */
public class SyncClient implements SyncClientInterface {

    /**
     * Fixed request id placed in the shared MOCK_RESPONSE, so every row-level response reports
     * this same value.
     */
    private static final String MOCK_REQUEST_ID = "serverlessDoesNotSupport";

    private static final String MOCK_TRACE_ID = "serverlessDoesNotSupport";

    /**
     * One shared Response instance, filled in by the static block. Row operations pass it to their
     * responses; table operations create a new Response instead.
     */
    private static final Response MOCK_RESPONSE = new Response();

    /**
     * Zero read and zero write capacity units, reported by every row operation and by each found
     * row of a batch get.
     */
    private static final ConsumedCapacity MOCK_CONSUME_CAPA;

    /**
     * Upper bound on how many times deleteNamespace checks for remaining tables before giving up.
     */
    private static final int MAX_RETRY_TIMES = 20;

    /**
     * Namespace fixed at construction. TableNameUtils.generateStandardName combines it with each
     * caller-supplied table name.
     */
    private final String namespaceName;

    /**
     * Primary key schemas per table. They are used to check key column count and types before any
     * row call, and to decode stored row keys back into PrimaryKey objects.
     */
    private final TableTypeCache keyCache;

    /**
     * Opened in the constructor and closed by shutdown. It supplies the Admin and a fresh Table
     * handle for each row operation.
     */
    private ServerlessConnection connection;

    /**
     * Each client keeps the Admin of its own connection.
     */
    private Admin admin;

    static {
        // Fills in the shared placeholder response and capacity once, at class load, before any
        // instance can return them.
        MOCK_RESPONSE.setRequestId(MOCK_REQUEST_ID);
        MOCK_RESPONSE.setTraceId(MOCK_TRACE_ID);
        CapacityUnit unit = new CapacityUnit(0, 0);
        MOCK_CONSUME_CAPA = new ConsumedCapacity(unit);
    }

    /**
     * All three endpoint/instance constructors of the interface contract throw immediately. Only
     * the host/namespace/projectId constructors below build a usable client.
     */
    @Deprecated
    public SyncClient(String endpoint, String accessKeyId, String accessKeySecret,
        String instanceName, ClientConfiguration config) {
        throw new UnsupportedOperationException("Unsupported method!");
    }

    @Deprecated
    public SyncClient(String endpoint, String accessKeyId, String accessKeySecret,
        String instanceName, ClientConfiguration config, String stsToken) {
        throw new UnsupportedOperationException("Unsupported method!");
    }

    @Deprecated
    public SyncClient(String endpoint, String accessKeyId, String accessKeySecret,
        String instanceName, ClientConfiguration config, String stsToken,
        ExecutorService callbackExecutor) {
        throw new UnsupportedOperationException("Unsupported method!");
    }

    /**
     * 使用{@link SyncClient}初始化SDK
     *
     * @param accessKeyId     Access key
     */
    public SyncClient(String host, String accessKeyId, String accessKeySecret, String namespace,
        String projectId) {
        // Delegates with HTTPS switched on.
        this(host, accessKeyId, accessKeySecret, namespace, projectId, Boolean.TRUE);
    }

    /**
     * 使用{@link SyncClient}初始化SDK
     *
     * @param accessKeyId     Access key
     */
    public SyncClient(String host, String accessKeyId, String accessKeySecret, String namespace,
        String projectId, boolean isHttps) {
        // AK/SK form, so no token is passed. The private constructor selects the AK/SK
        // configuration keys.
        this(host, projectId, isHttps, namespace, AuthType.AKSK, accessKeyId, accessKeySecret,
            null);
    }

    /**
     * Token form with HTTPS switched on by default.
     */
    public SyncClient(String host, String token, String namespace, String projectId) {
        this(host, token, namespace, projectId, Boolean.TRUE);
    }

    public SyncClient(String host, String token, String namespace, String projectId,
        boolean isHttps) {
        // Token form: access key id and secret are null, and the token goes to the token
        // configuration key.
        this(host, projectId, isHttps, namespace, AuthType.TOKEN, null, null, token);
    }

    /**
     * Builds the HBase Configuration that ServerlessConnection reads, opens the connection and
     * Admin, then creates the schema cache. An IOException while connecting is rethrown unchecked,
     * so construction either yields a connected client or fails.
     */
    private SyncClient(String host, String projectId, boolean isHttps, String namespace,
        AuthType authType, String accessKeyId, String accessKeySecret, String token) {
        // An empty or null namespace is rejected before any connection is opened, because every
        // table name is later qualified with it.
        if (StringUtils.isEmpty(namespace)) {
            throw new IllegalArgumentException("namespace could not be empty!");
        }
        this.namespaceName = namespace;

        // Init configuration
        Configuration conf = HBaseConfiguration.create();

        // Required information
        conf.set("serverless.client.endpoint", host);
        // Endpoint and project id are always set, even when null. Only the SSL flag and the
        // credentials vary between constructors.
        conf.set("serverless.client.projectid", projectId);

        // Optional
        conf.setBoolean("serverless.client.sslenable", isHttps);

        // The enum's string form is compared to AKSK ignoring case. Every other auth type, TOKEN
        // included, falls to the token branch and sets only the token key.
        if (AuthType.AKSK.name().equalsIgnoreCase(authType.toString())) {
            conf.set("serverless.client.authtype", AuthType.AKSK.name());
            conf.set("serverless.client.accesskeyid", accessKeyId);
            conf.set("serverless.client.accesskeysecret", accessKeySecret);
        } else {
            conf.set("serverless.client.authtype", AuthType.TOKEN.name());
            conf.set("serverless.client.token", token);
        }

        // The Admin comes from this connection and is reused by all table and namespace calls. It
        // is not opened per request like Table handles are.
        try {
            this.connection = new ServerlessConnection(conf);
            admin = connection.getAdmin();
        } catch (IOException e) {
            e.printStackTrace();
            throw new RuntimeException(e);
        }

        // Built last, from this client and the same configuration. It is the only source of key
        // schemas used by checkPrimaryKeyValid, convertResultToRow and consumeScanner.
        this.keyCache = new TableTypeCache(this, conf);
    }

    /**
     * Creates the client's namespace on first use, converts the request into a CreateTableReq,
     * builds an HTableDescriptor and creates the table. The key schema is then cached. Invalid
     * parameters surface as OTSParameterInvalid; IO failures surface as OTSInternalServerError.
     */
    @Override
    public CreateTableResponse createTable(CreateTableRequest createTableRequest)
        throws TableStoreException, ClientException {
        try {
            // If namespace does not exist, create it automaticly
            NamespaceDescriptor namespaceDescriptor = this.queryNamespace(this.namespaceName);
            // A null descriptor means the namespace is absent. It is created with the properties
            // from buildCreateNamespaceRequest before the table.
            if (null == namespaceDescriptor) {
                this.createNamespace(this.namespaceName);
            }
            CreateTableReq req = convertOtsReqToServerlessReq(createTableRequest);
            HTableDescriptor descriptor = ServerlessAdaptor.buildHTableDescriptor(req);
            // The schema is cached only after createTable returns. A failed creation throws first
            // and leaves the cache untouched.
            admin.createTable(descriptor);
            putToCache(createTableRequest);
        } catch (IOException e) {
            e.printStackTrace();
            // Only IOException is mapped here. The TableStoreException thrown by the converter for
            // bad parameters passes through unchanged.
            throw new TableStoreException(e.getMessage(), "OTSInternalServerError");
        }
        // A new empty Response, not MOCK_RESPONSE, so table-level responses carry no placeholder
        // ids.
        return new CreateTableResponse(new Response());
    }

    /**
     * Requires table meta and reserved throughput, via checkFail. Versions and TTL come from the
     * table options, and min read/write units from the throughput. The full table meta is
     * serialized into the description, which describeTable and updateTable later read back.
     */
    private CreateTableReq convertOtsReqToServerlessReq(CreateTableRequest request) {
        if (this.checkFail(request)) {
            throw new TableStoreException("Request parameter is invalid!", "OTSParameterInvalid");
        }

        TableMeta tableMeta = request.getTableMeta();
        TableOptions options = request.getTableOptions();
        ReservedThroughput throughput = request.getReservedThroughput();

        CreateTableReq req = new CreateTableReq();
        // The stored name combines namespace and table name. getClient, describeTable and
        // deleteTable derive the same form, so all of them address one table.
        String tableName = TableNameUtils.generateStandardName(namespaceName, tableMeta.getTableName());

        req.setName(tableName);

        List<ColumnSchema> columnSchemas = new ArrayList<>();
        ColumnSchema column = new ColumnSchema();
        // The single family "f" holds all attribute columns. genGet, genPut, genPutFromCol,
        // genDelFromCol and getRange hard-code the same name, so it must stay in step with them.
        column.setName("f"); // As a "wide-column" table
        // Max versions and TTL are computed by TableStoreUtil from the TableOptions. They become
        // the family's version and TTL settings.
        column.setVersion(TableStoreUtil.getMaxVersion(options));
        column.setTtl(TableStoreUtil.getTtl(options));
        columnSchemas.add(column);
        req.setColumnSchemas(columnSchemas);

        // Reserved read and write throughput become the table's minimum read and write units.
        req.setRcuMin(TableStoreUtil.getRcuValue(throughput));
        req.setWcuMin(TableStoreUtil.getWcuValue(throughput));

        // Pre-split index range of the table
        req.setPreSplitStartIndex("0");
        // The pre-split bounds are fixed strings, identical for every table created through this
        // client.
        req.setPreSplitEndIndex("1024");

        // additional information
        req.setDescription(TableStoreUtil.genTableMetaDesc(tableMeta));
        // The create path marks the request PUT. The update path builds the same request type but
        // marks it POST.
        req.setMethod("PUT");
        return req;
    }

    /**
     * Stores the key schemas under the namespace-qualified name, as an array in the same order as
     * the table meta's primary key list. Positional type checks in checkPrimaryKeyValid depend on
     * that order.
     */
    private void putToCache(CreateTableRequest request) {
        TableMeta tableMeta = request.getTableMeta();
        String tableName = TableNameUtils.generateStandardName(namespaceName, tableMeta.getTableName());
        List<PrimaryKeySchema> keyList = tableMeta.getPrimaryKeyList();
        PrimaryKeySchema[] primaryKeySchemas = new PrimaryKeySchema[keyList.size()];
        keyList.toArray(primaryKeySchemas);
        this.keyCache.put(tableName, primaryKeySchemas);
    }

    /**
     * Sends the update as a POST-marked CreateTableReq through admin.createTable. IOExceptions,
     * including one from reading the current descriptor during conversion, become
     * OTSInternalServerError.
     */
    @Override
    public UpdateTableResponse updateTable(UpdateTableRequest updateTableRequest)
        throws TableStoreException, ClientException {
        try {
            CreateTableReq req = convertOtsReqToServerlessReq(updateTableRequest);
            HTableDescriptor descriptor = ServerlessAdaptor.buildHTableDescriptor(req);
            // admin.createTable is the call used for both creation and update. The only difference
            // between the two requests is the method set on the CreateTableReq.
            admin.createTable(descriptor);
        } catch (IOException e) {
            e.printStackTrace();
            throw new TableStoreException(e.getMessage(), "OTSInternalServerError");
        }
        return new UpdateTableResponse(new Response());
    }

    /**
     * Requires a table name and operation name. Unlike the create conversion, options and
     * throughput are optional, so an update can change only one of them.
     */
    private CreateTableReq convertOtsReqToServerlessReq(UpdateTableRequest updateTableRequest)
        throws IOException {
        if (this.checkFail(updateTableRequest)) {
            throw new TableStoreException("Request parameter is invalid!", "OTSParameterInvalid");
        }

        TableOptions options = updateTableRequest.getTableOptionsForUpdate();
        ReservedThroughput throughput = updateTableRequest.getReservedThroughputForUpdate();

        CreateTableReq req = new CreateTableReq();
        String tableName = TableNameUtils.generateStandardName(namespaceName, updateTableRequest.getTableName());

        req.setName(tableName);

        List<ColumnSchema> columnSchemas = new ArrayList<>();
        ColumnSchema column = new ColumnSchema();
        column.setName("f"); // As a "wide-column" table
        // With no options, version and TTL stay unset on the family rather than defaulting through
        // TableStoreUtil.
        if (null != options) {
            column.setVersion(TableStoreUtil.getMaxVersion(options));
            column.setTtl(TableStoreUtil.getTtl(options));
        }

        columnSchemas.add(column);
        req.setColumnSchemas(columnSchemas);
        // With no throughput, min read/write units stay unset on the request.
        if (null != throughput) {
            req.setRcuMin(TableStoreUtil.getRcuValue(throughput));
            req.setWcuMin(TableStoreUtil.getWcuValue(throughput));
        }
        // The current "Description" value is copied as-is. The table meta written at creation
        // therefore survives the update, and describeTable can still rebuild it.
        HTableDescriptor descriptor = admin.getTableDescriptor(TableName.valueOf(tableName));
        req.setDescription(descriptor.getValue("Description"));
        req.setMethod("POST");
        return req;
    }

    /**
     * Looks up the descriptor of the namespace-qualified table and rebuilds meta, options and
     * throughput details from it. A null descriptor is reported as OTSObjectNotExist.
     */
    @Override
    public DescribeTableResponse describeTable(DescribeTableRequest describeTableRequest)
        throws TableStoreException, ClientException {
        if (this.checkFail(describeTableRequest)) {
            throw new TableStoreException("Request parameter is invalid!", "OTSParameterInvalid");
        }
        HTableDescriptor descriptor;
        try {
            String tableName = TableNameUtils
                .generateStandardName(this.namespaceName, describeTableRequest.getTableName());
            descriptor = admin.getTableDescriptor(TableName.valueOf(tableName));
        } catch (IOException e) {
            e.printStackTrace();
            throw new TableStoreException(e.getMessage(), "OTSInternalServerError");
        }
        // Distinguishes a missing table, OTSObjectNotExist, from an IO failure,
        // OTSInternalServerError.
        if (null == descriptor) {
            throw new TableStoreException("Query the table failed!", "OTSObjectNotExist");
        }

        return genDescribeTableResponse(descriptor);
    }

    /**
     * Decodes the description fields written by convertOtsReqToServerlessReq through
     * TableStoreUtil. A null descriptor yields a response with nothing set.
     */
    private DescribeTableResponse genDescribeTableResponse(HTableDescriptor descriptor) {
        DescribeTableResponse response = new DescribeTableResponse(new Response());
        if (null == descriptor) {
            return response;
        }

        response.setTableMeta(TableStoreUtil.getTableMetaFromDesc(descriptor));
        response.setTableOptions(TableStoreUtil.getTableOptionsFromDesc(descriptor));
        response
            .setReservedThroughputDetails(TableStoreUtil.getReservedThroughputDetailsFromDesc(descriptor));

        return response;
    }

    /**
     * Lists the tables of this client's namespace only. IO failures become OTSInternalServerError.
     */
    @Override
    public ListTableResponse listTable() throws TableStoreException, ClientException {
        TableName[] tableNames = null;
        try {
            tableNames = admin.listTableNamesByNamespace(namespaceName);
        } catch (IOException e) {
            e.printStackTrace();
            throw new TableStoreException(e.getMessage(), "OTSInternalServerError");
        }
        return genListTableResponse(tableNames);
    }

    /**
     * Null input returns a response whose table name list was never set. Otherwise names are taken
     * from HBase TableName.getNameAsString, which for a non-default namespace keeps the namespace
     * prefix.
     */
    private ListTableResponse genListTableResponse(TableName[] tableNames) {
        ListTableResponse response = new ListTableResponse(new Response());
        if (null == tableNames) {
            return response;
        }
        List<String> tableNamesList = new ArrayList<>();
        for (TableName tableName : tableNames) {
            tableNamesList.add(tableName.getNameAsString());
        }
        response.setTableNames(tableNamesList);
        return response;
    }

    /**
     * Requires table name and operation name, then deletes the namespace-qualified table through
     * Admin. The key schema cache is not touched here.
     */
    @Override
    public DeleteTableResponse deleteTable(DeleteTableRequest deleteTableRequest)
        throws TableStoreException, ClientException {
        if (this.checkFail(deleteTableRequest)) {
            throw new TableStoreException("Request parameter is invalid!", "OTSParameterInvalid");
        }
        String tableName = TableNameUtils
            .generateStandardName(this.namespaceName, deleteTableRequest.getTableName());
        try {
            admin.deleteTable(TableName.valueOf(tableName));
        } catch (IOException e) {
            e.printStackTrace();
            throw new TableStoreException(e.getMessage(), "OTSInternalServerError");
        }
        return new DeleteTableResponse(new Response());
    }

    /**
     * Returns whatever Admin reports for the namespace. createTable treats a null result as
     * "absent".
     */
    public NamespaceDescriptor queryNamespace(String namespaceName) throws IOException {
        return admin.getNamespaceDescriptor(namespaceName);
    }

    /**
     * Builds the namespace descriptor through ServerlessAdaptor from the request prepared below
     * and creates it through Admin.
     */
    public void createNamespace(String namespaceName) throws IOException {
        CreateNamespaceReq req = buildCreateNamespaceRequest(namespaceName);
        NamespaceDescriptor descriptor = ServerlessAdaptor.buildNamespaceDescriptor(req);
        admin.createNamespace(descriptor);
    }

    /**
     * Every namespace created here has type PERFORMANCE and the same fixed description.
     */
    private CreateNamespaceReq buildCreateNamespaceRequest(String namespaceName) {
        CreateNamespaceReq req = new CreateNamespaceReq();
        req.setName(namespaceName);

        Map<String, String> properties = new HashMap<>();
        properties.put("Type", NamespaceType.PERFORMANCE.toString());
        properties.put("Description", "The namespace will be created.");
        req.setProperties(properties);

        return req;
    }

    /**
     * Waits for the namespace to have no tables before deleting it. A null or empty listing
     * triggers the delete at once. While tables remain, it sleeps one second and checks again.
     */
    public void deleteNamespace(String namespaceName) throws IOException {

        // Delete namespace when all the table in this namespace are not exist.
        int i = 0;
        // The post-increment runs the body for i = 0..19, so at most 20 checks and about 20
        // seconds of sleep. If tables still exist after the last check, the method returns without
        // deleting and without an error.
        while (i++ < MAX_RETRY_TIMES) {
            TableName[] tableNames = admin.listTableNamesByNamespace(namespaceName);
            if (null != tableNames && 0 != tableNames.length) {
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                    // An interrupt stops the wait, with the thread's interrupted flag restored.
                    Thread.currentThread().interrupt();
                    throw (InterruptedIOException) new InterruptedIOException().initCause(e);
                }
                continue;
            } else {
                // Reached only on a check that found no tables. The loop ends right after the
                // delete.
                admin.deleteNamespace(namespaceName);
                break;
            }
        }
    }

    /**
     * Secondary indexes and the other operations below that throw UnsupportedOperationException
     * have no counterpart on this connection.
     */
    @Override
    public CreateIndexResponse createIndex(CreateIndexRequest createIndexRequest)
        throws TableStoreException, ClientException {
        throw new UnsupportedOperationException("Unsupport createIndex!");
    }

    @Override
    public DeleteIndexResponse deleteIndex(DeleteIndexRequest deleteIndexRequest)
        throws TableStoreException, ClientException {
        throw new UnsupportedOperationException("Unsupport deleteIndex!");
    }

    /**
     * Single-row read. Column range, filter and token are rejected; the key is checked against the
     * cached schema; a Get is built and run; and the HBase Result is turned back into a Row. A
     * missing row gives a response whose row is null.
     */
    @Override
    public GetRowResponse getRow(GetRowRequest getRowRequest)
        throws TableStoreException, ClientException {
        SingleRowQueryCriteria queryCriteria = getRowRequest.getRowQueryCriteria();
        // These criteria would be ignored by genGet, so they are refused up front rather than
        // silently dropped.
        if (queryCriteria.hasSetStartColumn() || queryCriteria.hasSetEndColumn()
            || queryCriteria.hasSetFilter() || queryCriteria.hasSetToken()) {
            throw new IllegalArgumentException("Serverless does not support neither the startColumn, endColumn, filter or token !");
        }
        String tableName = queryCriteria.getTableName();
        PrimaryKey primaryKey = queryCriteria.getPrimaryKey();
        // The key is validated before a Table is opened, so a bad key never costs a connection
        // round trip.
        this.checkPrimaryKeyValid(tableName, primaryKey);
        Table client = null;
        try {
            client = this.getClient(tableName);
            Result res = client.get(genGet(queryCriteria, primaryKey));
            // convertResultToRow returns null for an empty Result, which is how a missing row
            // reaches the caller.
            Row row = convertResultToRow(res, tableName);
            return new GetRowResponse(MOCK_RESPONSE, row, MOCK_CONSUME_CAPA);
        } catch (IOException e) {
            e.printStackTrace();
            throw new ClientException(e);
        } finally {
            // Runs on success and failure. An IOException from close would be thrown as a
            // ClientException from here, replacing any earlier one.
            closeClient(client);
        }
    }

    /**
     * Writes all columns of the put change as one Put on the row key derived from the primary key.
     * Each value must be a STRING.
     */
    @Override
    public PutRowResponse putRow(PutRowRequest putRowRequest)
        throws TableStoreException, ClientException {
        RowPutChange putChange = putRowRequest.getRowChange();
        String tableName = putChange.getTableName();
        PrimaryKey primaryKey = putChange.getPrimaryKey();
        Preconditions.checkNotNull(primaryKey);
        this.checkPrimaryKeyValid(tableName, primaryKey);
        Table client = null;
        try {
            client = this.getClient(tableName);
            client.put(genPut(putChange));
        } catch (IOException e) {
            e.printStackTrace();
            throw new ClientException(e);
        } finally {
            closeClient(client);
        }

        // The returned row is rebuilt from the request's own key and columns, not read back from
        // the store.
        Row row = new Row(primaryKey, putChange.getColumnsToPut());
        return new PutRowResponse(MOCK_RESPONSE, row, MOCK_CONSUME_CAPA);
    }

    /**
     * Turns each column of the update into its own Put or Delete and sends them one by one.
     * INCREMENT entries are refused before anything is written.
     */
    @Override
    public UpdateRowResponse updateRow(UpdateRowRequest updateRowRequest)
        throws TableStoreException, ClientException {
        RowUpdateChange updateChange = updateRowRequest.getRowChange();
        List<Pair<Column, RowUpdateChange.Type>> colsToUpdate = updateChange.getColumnsToUpdate();
        List<Column> allCols = new ArrayList<>();
        // The full list is scanned for INCREMENT before any mutation is built. One INCREMENT
        // column anywhere rejects the whole update with nothing written.
        for (Pair<Column, RowUpdateChange.Type> colsPair : colsToUpdate) {
            allCols.add(colsPair.getFirst());
            if (colsPair.getSecond() == RowUpdateChange.Type.INCREMENT) {
                throw new IllegalArgumentException("RowUpdateChange.Type.INCREMENT is not been supported!");
            }
        }
        String tableName = updateChange.getTableName();
        PrimaryKey primaryKey = updateChange.getPrimaryKey();
        Preconditions.checkNotNull(primaryKey);
        this.checkPrimaryKeyValid(tableName, primaryKey);
        Table client = null;
        try {
            client = this.getClient(tableName);

            // genMutations yields one mutation per column, in request order. execMutations sends
            // each separately, so an IOException partway leaves the earlier columns written.
            List<Mutation> mutations = genMutations(updateChange);
            // Run mutate operation
            execMutations(client, mutations);
        } catch (IOException e) {
            e.printStackTrace();
            throw new ClientException(e);
        } finally {
            this.closeClient(client);
        }

        // Lists every column named in the update, including ones that were deleted, with the
        // values given in the request.
        Row row = new Row(primaryKey, allCols);
        return new UpdateRowResponse(MOCK_RESPONSE, row, MOCK_CONSUME_CAPA);
    }

    /**
     * Deletes the whole row identified by the primary key. No column list is involved.
     */
    @Override
    public DeleteRowResponse deleteRow(DeleteRowRequest deleteRowRequest)
        throws TableStoreException, ClientException {
        RowDeleteChange rowDeleteChange = deleteRowRequest.getRowChange();
        String tableName = rowDeleteChange.getTableName();
        PrimaryKey primaryKey = rowDeleteChange.getPrimaryKey();
        Preconditions.checkNotNull(primaryKey);
        this.checkPrimaryKeyValid(tableName, primaryKey);
        Table client = null;
        try {
            client = this.getClient(tableName);
            // genDelete builds a Delete with no columns, which removes every cell of the row.
            client.delete(genDelete(rowDeleteChange));
        } catch (IOException e) {
            e.printStackTrace();
            throw new ClientException(e);
        } finally {
            this.closeClient(client);
        }
        // The returned row carries the key with an empty column list.
        Row row = new Row(primaryKey, new ArrayList<>());
        return new DeleteRowResponse(MOCK_RESPONSE, row, MOCK_CONSUME_CAPA);
    }

    /**
     * Reads rows from one or more tables and flattens them into one response. Tables come in
     * table-name order; within a table, found rows come in row order and not-found rows last. Each
     * RowResult's index keeps the key's position in that table's request list.
     */
    @Override
    public BatchGetRowResponse batchGetRow(BatchGetRowRequest batchGetRowRequest)
        throws TableStoreException, ClientException {
        Map<String, MultiRowQueryCriteria> tableQueryCriteria =
            batchGetRowRequest.getCriteriasByTable();
        // Both a null and an empty map are refused, so the response never comes back empty because
        // of an empty request.
        if (null == tableQueryCriteria || tableQueryCriteria.isEmpty()) {
            throw new IllegalArgumentException("tableQueryCriteria shouldn't be empty!");
        }
        // TreeMap orders tables by name, so response order does not follow the request map's
        // iteration order.
        Map<String, Queue<BatchGetRowResponse.RowResult>> resultMap = new TreeMap<>();
        for (Map.Entry<String, MultiRowQueryCriteria> entry : tableQueryCriteria.entrySet()) {
            String tableName = entry.getKey();
            MultiRowQueryCriteria queryCriteria = entry.getValue();
            // Every key of a table is checked before any read for that table. A failure in a later
            // table still throws after earlier tables were read, and no partial response is
            // returned.
            this.checkPrimaryKeyValid(tableName, queryCriteria.getRowKeys());
            Queue<BatchGetRowResponse.RowResult> result
                = this.batchGetRowInternal(tableName, queryCriteria);
            resultMap.put(tableName, result);
        }
        BatchGetRowResponse response = new BatchGetRowResponse(MOCK_RESPONSE);
        // Polling, rather than iterating, drains each priority queue in comparator order.
        for (Map.Entry<String, Queue<BatchGetRowResponse.RowResult>> entry : resultMap.entrySet()) {
            Queue<BatchGetRowResponse.RowResult> queue = entry.getValue();
            while (!queue.isEmpty()) {
                response.addResult(queue.poll());
            }
        }
        return response;
    }

    /**
     * Builds one Get per primary key in list order and fetches them in a single Table.get(List)
     * call. The positional results are then ordered through convertToRowResult.
     */
    private PriorityQueue<BatchGetRowResponse.RowResult> batchGetRowInternal(String tableName,
        MultiRowQueryCriteria rowQueryCriteria) {
        // Same criteria that getRow refuses, except the token, which is not checked here.
        if (rowQueryCriteria.hasSetStartColumn() || rowQueryCriteria.hasSetEndColumn()
            || rowQueryCriteria.hasSetFilter()) {
            throw new IllegalArgumentException("Serverless does not support neither the startColumn, endColumn, filter or token !");
        }

        Table client = null;
        try {
            client = this.getClient(tableName);
            List<Get> gets = new ArrayList<>();
            List<PrimaryKey> primaryKeys = rowQueryCriteria.getRowKeys();
            for (PrimaryKey primaryKey : primaryKeys) {
                Get get = genGet(rowQueryCriteria, primaryKey);
                gets.add(get);
            }
            // Results line up one to one with the gets list, so position i belongs to
            // primaryKeys[i].
            Result[] results = client.get(gets);
            return convertToRowResult(tableName, results);
        } catch (IOException e) {
            e.printStackTrace();
            throw new ClientException(e);
        } finally {
            closeClient(client);
        }
    }

    /**
     * Wraps each Result as a RowResult tagged with its position. Found rows are ordered by
     * Row.compareTo, and rows not found sort after them.
     */
    private PriorityQueue<BatchGetRowResponse.RowResult> convertToRowResult(
        String tableName, Result[] results) {
        PriorityQueue<BatchGetRowResponse.RowResult> rowResultQueue =
            new PriorityQueue<>(
                (left, right) -> {
                    Row leftRow = left.getRow();
                    Row rightRow = right.getRow();
                    // A row not found has no Row and sorts after the rows found.
                    return Comparator.<Row>nullsLast(Row::compareTo).compare(leftRow, rightRow);
                });
        // index counts positions in the results array. For keys [b, missing, a] the entries get 0,
        // 1, 2 and are later polled as a(2), b(0), missing(1).
        int index = 0;
        for (Result result : results) {
            Row row = convertResultToRow(result, tableName);
            if (null == row) {
                // A not-found row becomes an error entry with code "404" instead of a row, and
                // consumes no placeholder capacity.
                rowResultQueue.offer(new BatchGetRowResponse.RowResult(tableName, new com.alicloud.openservices.tablestore.model.Error(String.valueOf(404), "Not Found"), index++));
            } else {
                rowResultQueue.offer(new BatchGetRowResponse.RowResult(tableName, row, MOCK_CONSUME_CAPA, index++));
            }
        }
        return rowResultQueue;
    }

    /**
     * OTS下一个BatchWriteRow对应Serverless下的一组List<PrimaryKey> && 一组List<Mutation>
     */
    @Override
    public BatchWriteRowResponse batchWriteRow(BatchWriteRowRequest batchWriteRowRequest)
        throws TableStoreException, ClientException {
        // Applies each table's row changes in turn through batchWriteRowInternal. A failure in any
        // table throws, and changes already applied stay applied.
        Map<String, List<RowChange>> rowChange = batchWriteRowRequest.getRowChange();
        // No per-row results are added, so the response carries only the placeholder ids.
        BatchWriteRowResponse response = new BatchWriteRowResponse(MOCK_RESPONSE);
        for (Map.Entry<String, List<RowChange>> entry : rowChange.entrySet()) {
            String tableName = entry.getKey();
            List<RowChange> rowChanges = entry.getValue();
            batchWriteRowInternal(tableName, rowChanges);
        }
        return response;
    }

    /**
     * Opens one Table for the whole list and applies each change as soon as it is checked and
     * built. A later invalid key or unsupported change throws after the earlier ones were written.
     */
    private void batchWriteRowInternal(String tableName, List<RowChange> rowChanges) {
        Table client = null;
        try {
            client = this.getClient(tableName);
            for (RowChange change : rowChanges) {
                // Validation is per change, just before it is applied, not for the whole list up
                // front as batchGetRow does.
                this.checkPrimaryKeyValid(tableName, change.getPrimaryKey());
                if (change instanceof RowPutChange) {
                    Put put = genPut((RowPutChange)change);
                    client.put(put);
                } else if (change instanceof RowDeleteChange) {
                    Delete delete = genDelete((RowDeleteChange)change);
                    client.delete(delete);
                } else if (change instanceof RowUpdateChange) {
                    // This path has no INCREMENT pre-check like updateRow, so an INCREMENT column
                    // reaches genMutations and is refused there.
                    List<Mutation> mutations = genMutations((RowUpdateChange)change);
                    execMutations(client, mutations);
                } else {
                    throw new IllegalArgumentException(
                        String.format(
                            "Unsupported change type[%s]!", change.getClass().getSimpleName()));
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
            throw new ClientException(e);
        } finally {
            closeClient(client);
        }
    }

    /**
     * Scans [inclusive start, exclusive end) of row keys on family "f" with optional columns,
     * filter, versions, time range and block caching. consumeScanner then merges the partial
     * Results into Rows sorted by primary key.
     */
    @Override
    public GetRangeResponse getRange(GetRangeRequest getRangeRequest)
        throws TableStoreException, ClientException {
        RangeRowQueryCriteria rowQueryCriteria = getRangeRequest.getRangeRowQueryCriteria();
        String tableName = rowQueryCriteria.getTableName();
        // Column ranges are refused. Unlike getRow, a filter is allowed here and translated by
        // TableStoreUtil.
        if (rowQueryCriteria.hasSetStartColumn() || rowQueryCriteria.hasSetEndColumn()) {
            throw new IllegalArgumentException("Serverless does not support the startColumn and endColumn!");
        }
        PrimaryKey startPrimaryKey = rowQueryCriteria.getInclusiveStartPrimaryKey();
        // Both bounds must produce a non-empty row key string. The scan works on the UTF-8 bytes
        // of these strings, so range order is byte order of the encoded keys.
        String startKey = TableStoreUtil.genRowKey(startPrimaryKey);
        Preconditions.checkArgument(StringUtils.isNotEmpty(startKey));
        PrimaryKey endPrimaryKey = rowQueryCriteria.getExclusiveEndPrimaryKey();
        String endKey = TableStoreUtil.genRowKey(endPrimaryKey);
        Preconditions.checkArgument(StringUtils.isNotEmpty(endKey));

        Set<String> colsToGet = rowQueryCriteria.getColumnsToGet();
        checkPrimaryKeyValid(tableName, startPrimaryKey, endPrimaryKey);
        Table client = null;
        byte[] family = Bytes.toBytes("f");
        ResultScanner scanner = null;
        try {
            client = this.getClient(tableName);
            // HBase Scan treats the stop row as exclusive, which matches the exclusive end primary
            // key.
            Scan scan = new Scan(Bytes.toBytes(startKey), Bytes.toBytes(endKey));
            int limit = rowQueryCriteria.getLimit();
            // setBatch caps the number of cells in each Result, not the number of rows, so one
            // wide row can come back split across several Results. With a limit of 2 and a row of
            // 5 columns, the scanner yields three Results of 2, 2 and 1 cells, and consumeScanner
            // joins them back into one Row. It is set before the filter, because Scan refuses a
            // batch once a row filter is set.
            scan.setBatch(limit);

            if (rowQueryCriteria.hasSetFilter()) {
                Filter filter = rowQueryCriteria.getFilter();
                scan.setFilter(TableStoreUtil.genServerlessFilter(filter));
            }
            // Named columns limit the scan to those qualifiers. An empty set reads the whole
            // family "f".
            if (!colsToGet.isEmpty()) {
                for (String col : colsToGet) {
                    scan.addColumn(family, Bytes.toBytes(col));
                }
            } else {
                scan.addFamily(family);
            }

            // Versions, time range and block caching are passed to the Scan only when the criteria
            // set them, leaving the Scan defaults otherwise.
            if (rowQueryCriteria.hasSetMaxVersions()) {
                scan.setMaxVersions(rowQueryCriteria.getMaxVersions());
            }
            if (rowQueryCriteria.hasSetTimeRange()) {
                TimeRange timeRange = rowQueryCriteria.getTimeRange();
                scan.setTimeRange(timeRange.getStart(), timeRange.getEnd());
            }

            if(rowQueryCriteria.hasSetCacheBlock()){
                scan.setCacheBlocks(rowQueryCriteria.getCacheBlocks());
            }

            // consumeScanner reads the scanner to the end, so the whole range is materialized in
            // memory before returning.
            scanner = client.getScanner(scan);
            return consumeScanner(scanner, tableName);
        } catch (IOException e) {
            e.printStackTrace();
            throw new ClientException(e);
        } finally {
            // Closes the scanner before the Table, and tolerates either being null when an earlier
            // step threw.
            if (null != scanner) {
                scanner.close();
            }
            if (null != client) {
                this.closeClient(client);
            }
        }
    }

    /**
     * This and every following method up to asAsyncClient throw UnsupportedOperationException
     * unconditionally. Splits, iterators, streams, search indexes, transactions and async access
     * are not offered.
     */
    @Override
    public ComputeSplitsBySizeResponse computeSplitsBySize(
        ComputeSplitsBySizeRequest computeSplitsBySizeRequest)
        throws TableStoreException, ClientException {
        throw new UnsupportedOperationException("Serverless SDK does not supported this method!");
    }

    @Override
    public  Iterator<Row> createRangeIterator(RangeIteratorParameter rangeIteratorParameter)
            throws TableStoreException, ClientException {
        throw new UnsupportedOperationException("Serverless SDK does not supported this method!");
    }

    @Override
    public WideColumnIterator createWideColumnIterator(GetRowRequest getRowRequest)
            throws TableStoreException, ClientException {
        throw new UnsupportedOperationException("Serverless SDK does not supported this method!");
    }

    @Override
    public ListStreamResponse listStream(ListStreamRequest listStreamRequest)
        throws TableStoreException, ClientException {
        throw new UnsupportedOperationException("Serverless SDK does not supported this method!");
    }

    @Override
    public DescribeStreamResponse describeStream(DescribeStreamRequest describeStreamRequest)
        throws TableStoreException, ClientException {
        throw new UnsupportedOperationException("Serverless SDK does not supported this method!");
    }

    @Override
    public GetShardIteratorResponse getShardIterator(GetShardIteratorRequest getShardIteratorRequest)
        throws TableStoreException, ClientException {
        throw new UnsupportedOperationException("Serverless SDK does not supported this method!");
    }

    @Override
    public GetStreamRecordResponse getStreamRecord(GetStreamRecordRequest getStreamRecordRequest)
        throws TableStoreException, ClientException {
        throw new UnsupportedOperationException("Serverless SDK does not supported this method!");
    }

    @Override
    public CreateSearchIndexResponse createSearchIndex(CreateSearchIndexRequest request)
            throws TableStoreException, ClientException {
        throw new UnsupportedOperationException("Serverless SDK does not supported this method!");
    }

    @Override
    public ListSearchIndexResponse listSearchIndex(ListSearchIndexRequest request)
            throws TableStoreException, ClientException {
        throw new UnsupportedOperationException("Serverless SDK does not supported this method!");
    }

    @Override
    public DeleteSearchIndexResponse deleteSearchIndex(DeleteSearchIndexRequest request)
            throws TableStoreException, ClientException {
        throw new UnsupportedOperationException("Serverless SDK does not supported this method!");
    }

    @Override
    public DescribeSearchIndexResponse describeSearchIndex(DescribeSearchIndexRequest request)
            throws TableStoreException, ClientException {
        throw new UnsupportedOperationException("Serverless SDK does not supported this method!");
    }

    @Override
    public SearchResponse search(SearchRequest request)
            throws TableStoreException, ClientException {
        throw new UnsupportedOperationException("Serverless SDK does not supported this method!");
    }

    @Override
    public StartLocalTransactionResponse startLocalTransaction(StartLocalTransactionRequest request)
            throws TableStoreException, ClientException{
        throw new UnsupportedOperationException("Serverless SDK does not supported this method!");
    }

    @Override
    public CommitTransactionResponse commitTransaction(CommitTransactionRequest request)
            throws TableStoreException, ClientException{
        throw new UnsupportedOperationException("Serverless SDK does not supported this method!");
    }

    @Override
    public AbortTransactionResponse abortTransaction(AbortTransactionRequest request)
            throws TableStoreException, ClientException{
        throw new UnsupportedOperationException("Serverless SDK does not supported this method!");
    }

    @Override
    public AsyncClientInterface asAsyncClient() {
        throw new UnsupportedOperationException("Serverless SDK does not supported this method!");
    }

    /**
     * Closes the connection if one was opened. A close failure is rethrown unchecked.
     */
    @Override
    public void shutdown() {
        try {
            if (null != connection) {
                this.connection.close();
            }
        } catch (IOException e) {
            e.printStackTrace();
            throw new RuntimeException(e);
        }
    }

    /**
     * Does nothing. Credentials stay those written into the configuration at construction.
     */
    @Override
    public void switchCredentialsProvider(CredentialsProvider newCrdsProvider) {
    }

    /**
     * Opens a fresh Table for the namespace-qualified name on every call. Each caller must release
     * it through closeClient, which the row methods do in finally blocks.
     */
    private Table getClient(String tableName) throws ClientException {
        if (StringUtils.isEmpty(tableName)) {
            throw new IllegalArgumentException("TableName could not be empty!");
        }
        try {
            String standTableName =
                TableNameUtils.generateStandardName(this.namespaceName, tableName);
            return this.connection.getTable(TableName.valueOf(standTableName));
        } catch (IOException e) {
            e.printStackTrace();
            throw new ClientException(e);
        }
    }

    /**
     * Creation needs table meta and reserved throughput, because the conversion reads both without
     * null checks.
     */
    private boolean checkFail(CreateTableRequest req) {
        return null == req || null == req.getTableMeta() || null == req.getReservedThroughput();
    }

    /**
     * Update, describe and delete need only the table name and operation name to be present.
     */
    private boolean checkFail(UpdateTableRequest req) {
        return null == req || null == req.getTableName() || null == req.getOperationName();
    }

    private boolean checkFail(DescribeTableRequest req) {
        return null == req || null == req.getTableName() || null == req.getOperationName();
    }

    private boolean checkFail(DeleteTableRequest req) {
        return null == req || null == req.getTableName() || null == req.getOperationName();
    }

    /**
     * Builds a Get on the UTF-8 row key with the requested qualifiers of family "f". It defaults
     * to one version with block caching on, and the criteria override these when set.
     */
    private Get genGet(RowQueryCriteria queryCriteria, PrimaryKey primaryKey)
        throws ClientException {
        String rowKey = TableStoreUtil.genRowKey(primaryKey);
        Preconditions.checkArgument(!StringUtils.isEmpty(rowKey));
        // Defaults apply when the criteria leave a field unset: block caching on, a single version
        // and no time range.
        boolean cacheBlocks = true;
        Set<String> colsToGet = queryCriteria.getColumnsToGet();
        byte[] family = Bytes.toBytes("f");

        String startCol = null;
        String endCol = null;
        Filter filter = null;
        int maxVersions = 1;
        TimeRange timeRange = null;

        if (queryCriteria.hasSetStartColumn()) {
            startCol = queryCriteria.getStartColumn();
        }
        if (queryCriteria.hasSetEndColumn()) {
            endCol = queryCriteria.getEndColumn();
        }
        if (queryCriteria.hasSetFilter()) {
            filter = queryCriteria.getFilter();
        }
        if (queryCriteria.hasSetMaxVersions()) {
            maxVersions = queryCriteria.getMaxVersions();
        }
        if (queryCriteria.hasSetTimeRange()) {
            timeRange = queryCriteria.getTimeRange();
        }
        if(queryCriteria.hasSetCacheBlock()){
            cacheBlocks = queryCriteria.getCacheBlocks();
        }

        // String.getBytes with UTF-8 gives the same bytes as Bytes.toBytes(String) used in
        // genDelFromCol, so reads and writes address the same row.
        Get get = new Get(rowKey.getBytes(StandardCharsets.UTF_8));
        get.setCacheBlocks(cacheBlocks);
        // With an empty column set no column is added, and an HBase Get with no columns returns
        // every column of the row.
        for (String col : colsToGet) {
            get.addColumn(family, Bytes.toBytes(col));
        }

        // HBase rejects a non-positive version count with an IOException. It is rethrown as a
        // ClientException naming the count.
        try {
            get.setMaxVersions(maxVersions);
        } catch (IOException e) {
            e.printStackTrace();
            throw new ClientException(
                "The maxVersion could not be less than 0! maxVersions:" + maxVersions);
        }
        // An invalid range, such as start after end, is rethrown as a ClientException that carries
        // both bounds.
        try {
            if (null != timeRange) {
                get.setTimeRange(timeRange.getStart(), timeRange.getEnd());
            }
        } catch (IOException e) {
            throw new ClientException(String.format("Invalid timeRange! start:%s end:%s",
                timeRange.getStart(),
                timeRange.getEnd()));
        }

        return get;
    }

    /**
     * Builds one Put on the row key with a cell in family "f" for each column. The value is stored
     * as the bytes of its string form, with the column's timestamp when one was set.
     */
    private Put genPut(RowPutChange rowPutChange) throws ClientException {
        PrimaryKey primaryKey = rowPutChange.getPrimaryKey();
        Preconditions.checkNotNull(primaryKey);
        String rowKey = TableStoreUtil.genRowKey(primaryKey);
        Preconditions.checkArgument(!StringUtils.isEmpty(rowKey));
        byte[] family = Bytes.toBytes("f");
        List<Column> columnsToPut = rowPutChange.getColumnsToPut();
        Put put = new Put(rowKey.getBytes(StandardCharsets.UTF_8));
        for (Column col : columnsToPut) {
            String qualifier = col.getName();
            ColumnValue value = col.getValue();
            // Non-STRING or null values are refused before any cell is added, so a bad column
            // anywhere aborts the whole Put.
            checkColumnValueType(value);
            // Without an explicit timestamp the cell takes the store-assigned time.
            if (col.hasSetTimestamp()) {
                long ts = col.getTimestamp();
                put.addColumn(family, Bytes.toBytes(qualifier), ts,
                    Bytes.toBytes(value.asString()));
            } else {
                put.addColumn(family, Bytes.toBytes(qualifier), Bytes.toBytes(value.asString()));
            }
        }
        return put;
    }

    /**
     * Maps each (column, type) pair to its own mutation, in order: PUT gives a Put, DELETE and
     * DELETE_ALL give a Delete. Anything else, such as INCREMENT, is refused. An empty or null
     * list is an error.
     */
    private List<Mutation> genMutations(RowUpdateChange rowUpdateChange) throws ClientException {
        List<Pair<Column, RowUpdateChange.Type>> updateCols = rowUpdateChange.getColumnsToUpdate();
        if (null == updateCols || updateCols.isEmpty()) {
            throw new IllegalArgumentException("rowUpdateChange could not be empty!");
        }
        List<Mutation> mutations = new ArrayList<>();

        PrimaryKey primaryKey = rowUpdateChange.getPrimaryKey();
        Preconditions.checkNotNull(primaryKey);

        // One mutation per column means a row update with three columns becomes three separate
        // calls in execMutations.
        for (Pair<Column, RowUpdateChange.Type> colPair : updateCols) {
            RowUpdateChange.Type type = colPair.getSecond();
            if (type == RowUpdateChange.Type.PUT) {
                Put put = genPutFromCol(colPair.getFirst(), primaryKey);
                mutations.add(put);
            } else if (type == RowUpdateChange.Type.DELETE_ALL ||
                type == RowUpdateChange.Type.DELETE) {
                Delete delete = genDelFromCol(colPair.getFirst(), primaryKey);
                mutations.add(delete);
            } else {
                // Reached by INCREMENT on the batchWriteRow path, which does not pre-check it.
                throw new IllegalArgumentException("Unsupported RowUpdateChange Type:" + type);
            }
        }
        return mutations;
    }

    /**
     * Single-column Put with the same key encoding, family, STRING check and timestamp rule as
     * genPut.
     */
    private Put genPutFromCol(Column col, PrimaryKey primaryKey) {
        String rowKey = TableStoreUtil.genRowKey(primaryKey);
        Preconditions.checkArgument(!StringUtils.isEmpty(rowKey), "rowKey should not be empty!");

        byte[] family = Bytes.toBytes("f");
        byte[] rowKeyByte = rowKey.getBytes(StandardCharsets.UTF_8);
        Put put = new Put(rowKeyByte);

        String qualifier = col.getName();
        ColumnValue value = col.getValue();
        checkColumnValueType(value);

        if (col.hasSetTimestamp()) {
            put.addColumn(family, Bytes.toBytes(qualifier), col.getTimestamp(),
                Bytes.toBytes(value.asString()));
        } else {
            put.addColumn(family, Bytes.toBytes(qualifier), Bytes.toBytes(value.asString()));
        }
        return put;
    }

    /**
     * Collects only the delete-type entries of an update as Deletes and skips PUT entries. An
     * empty or null update list is refused.
     */
    private List<Delete> genDeletes(RowUpdateChange rowUpdateChange) throws ClientException {
        List<Pair<Column, RowUpdateChange.Type>> updateCols = rowUpdateChange.getColumnsToUpdate();
        if (null == updateCols || updateCols.isEmpty()) {
            throw new IllegalArgumentException("rowUpdateChange could not be empty!");
        }
        List<Delete> deletes = new ArrayList<>();
        PrimaryKey primaryKey = rowUpdateChange.getPrimaryKey();
        Preconditions.checkNotNull(primaryKey);
        for (Pair<Column, RowUpdateChange.Type> colPair : updateCols) {
            RowUpdateChange.Type type = colPair.getSecond();
            Column col = colPair.getFirst();
            if (type == RowUpdateChange.Type.DELETE ||
                type == RowUpdateChange.Type.DELETE_ALL) {
                Delete delete = genDelFromCol(col, primaryKey);
                deletes.add(delete);
            }
        }
        return deletes;
    }

    /**
     * Builds a Delete on the row for one column of family "f". Without a timestamp all versions
     * are removed; with one, only that version is.
     */
    private Delete genDelFromCol(Column col, PrimaryKey primaryKey) {
        String rowKey = TableStoreUtil.genRowKey(primaryKey);
        Preconditions.checkArgument(!StringUtils.isEmpty(rowKey), "rowKey should not be empty!");

        byte[] family = Bytes.toBytes("f");
        // Bytes.toBytes(String) encodes as UTF-8, matching the row key bytes used by Get and Put.
        byte[] rowKeyByte = Bytes.toBytes(rowKey);
        Delete delete = new Delete(rowKeyByte);

        String qualifier = col.getName();
        // Long.MIN_VALUE marks "no timestamp". A column whose timestamp is literally
        // Long.MIN_VALUE is therefore treated as unset and removes all versions.
        long ts = Long.MIN_VALUE;

        if (col.hasSetTimestamp()) {
            ts = col.getTimestamp();
        }
        if (Long.MIN_VALUE == ts) {
            // Without a timestamp (DELETE_ALL), every version of the column is removed. With a
            // timestamp (the else branch), just that version is.
            delete.addColumns(family, Bytes.toBytes(qualifier));
        } else {
            delete.addColumn(family, Bytes.toBytes(qualifier), ts);
        }

        return delete;
    }

    /**
     * A Delete with only the row key and no column removes the whole row.
     */
    private Delete genDelete(RowDeleteChange rowDeleteChange) throws ClientException {
        PrimaryKey primaryKey = rowDeleteChange.getPrimaryKey();
        Preconditions.checkNotNull(primaryKey);
        String rowKey = TableStoreUtil.genRowKey(primaryKey);
        Preconditions.checkArgument(!StringUtils.isEmpty(rowKey));
        byte[] rowKeyByte = rowKey.getBytes(StandardCharsets.UTF_8);
        return new Delete(rowKeyByte);
    }

    /**
     * Null-tolerant, so the finally blocks can call it when getClient itself threw. A close
     * failure becomes a ClientException.
     */
    private void closeClient(Table client) {
        try {
            if (null != client) {
                client.close();
            }
        } catch (IOException e) {
            e.printStackTrace();
            throw new ClientException(e);
        }
    }

    /**
     * Returns null for a null Result, for one with no row key, or for one with no cells. This
     * covers a missing row, since HBase returns an empty Result for it. Otherwise the row key
     * bytes are decoded into a PrimaryKey using the table's cached schemas.
     */
    private Row convertResultToRow(Result result, String tableName) {
        if (null == result) {
            return null;
        }
        byte[] rowKey = result.getRow();
        List<Column> cols = this.genColFromcfMap(result.getMap());
        // A row that exists but has none of the requested columns also yields no cells, and is
        // reported the same way as a missing row.
        if (null == rowKey || null == cols || cols.isEmpty()) {
            return null;
        }
        // Decoding depends on the cached schemas matching the layout genRowKey produced when the
        // row was written.
        PrimaryKeySchema[] keySchemas = this.keyCache.get(tableName);
        PrimaryKey primaryKey = TableStoreUtil.genPrimaryKey(rowKey, keySchemas);
        return new Row(primaryKey, cols);
    }

    /**
     * Flattens HBase's family → qualifier → timestamp → value map into a flat Column list, one
     * Column per stored version. Values are decoded as strings. An empty or null map returns null,
     * not an empty list.
     */
    private List<Column> genColFromcfMap(
        NavigableMap<byte[], NavigableMap<byte[], NavigableMap<Long, byte[]>>> cfMap) {
        if (null == cfMap || cfMap.isEmpty()) {
            return null;
        }
        List<Column> cols = new ArrayList<>();
        for (Map.Entry<byte[], NavigableMap<byte[], NavigableMap<Long, byte[]>>> entry : cfMap
            .entrySet()) {
            byte[] family = entry.getKey();
            NavigableMap<byte[], NavigableMap<Long, byte[]>> qualifierMap = entry.getValue();
            for (Map.Entry<byte[], NavigableMap<Long, byte[]>> qualifierEntry : qualifierMap
                .entrySet()) {
                byte[] qualifier = qualifierEntry.getKey();
                NavigableMap<Long, byte[]> versionMap = qualifierEntry.getValue();
                // A column with three stored versions yields three Column entries with the same
                // name and different timestamps.
                for (Map.Entry<Long, byte[]> versionEntry : versionMap.entrySet()) {
                    Long timestamp = versionEntry.getKey();
                    byte[] value = versionEntry.getValue();
                    cols.add(new Column(genColName(family, qualifier),
                        ColumnValue.fromString(Bytes.toString(value)),
                        timestamp));
                }
            }
        }
        return cols;
    }

    /**
     * The family is ignored and the column name is the bare qualifier, since every table here uses
     * the single family "f".
     */
    private String genColName(byte[] family, byte[] qualifier) {
        return Bytes.toString(qualifier);
    }

    /**
     * Only STRING values are accepted, because writes store asString() bytes and reads rebuild
     * values with ColumnValue.fromString. A null value fails the null check first.
     */
    private void checkColumnValueType(ColumnValue value) {
        Preconditions.checkNotNull(value);
        if (value.getType() != ColumnType.STRING) {
            throw new IllegalArgumentException("This sdk only support STRING ColumnType!");
        }
    }

    /**
     * An intermediate merge was performed in this method.
     */
    private GetRangeResponse consumeScanner(ResultScanner scanner, String tableName) {
        // Reads every Result from the scanner and merges Results that share a row key into one
        // Row. setBatch in getRange can split a wide row across several Results. Rows are returned
        // in PrimaryKey order from the TreeMap.
        GetRangeResponse response = null;
        PrimaryKeySchema[] keySchemas = this.keyCache.get(tableName);
        try {
            Result res = null;
            // TreeMap keyed by PrimaryKey both detects repeat keys and sorts the output by
            // PrimaryKey's own ordering, not by scan byte order.
            Map<PrimaryKey, Row> dataMap = new TreeMap<>();
            byte[] prevRowKey = null;
            PrimaryKey prevPrimaryKey = null;
            while ((res = scanner.next()) != null) {
                byte[] rowKey = res.getRow();
                PrimaryKey primaryKey;
                // Consecutive partial Results of one row share the row key, so the previously
                // decoded PrimaryKey is reused instead of decoding the same bytes again.
                if (Arrays.equals(rowKey, prevRowKey)) {
                    primaryKey = prevPrimaryKey;
                } else {
                    primaryKey = TableStoreUtil.genPrimaryKey(rowKey, keySchemas);
                    prevPrimaryKey = primaryKey;
                    prevRowKey = rowKey;
                }
                Row row = dataMap.get(primaryKey);
                List<Column> cols = genColFromcfMap(res.getMap());
                if (null == row) {
                    row = new Row(primaryKey, cols);
                } else {
                    // col order is mixed.
                    Column[] columns = row.getColumns();
                    // New cells go first and earlier ones after. Batches [c1,c2], [c3,c4], [c5]
                    // end as [c5,c3,c4,c1,c2].
                    List<Column> oldCols = Arrays.asList(columns);
                    cols.addAll(oldCols);
                    row = new Row(primaryKey, cols);
                }
                // Replaces the stored Row each time, because Row is rebuilt with the merged column
                // list rather than extended.
                dataMap.put(primaryKey, row);
            }
            response = new GetRangeResponse(MOCK_RESPONSE, MOCK_CONSUME_CAPA);
            List<Row> rowList = new ArrayList<>();
            for (Map.Entry<PrimaryKey, Row> entry : dataMap.entrySet()) {
                rowList.add(entry.getValue());
            }
            response.setRows(rowList);
            return response;
        } catch (IOException e) {
            e.printStackTrace();
            throw new ClientException(e);
        }
    }

    /**
     * 校验PrimaryKey信息，包括长度和类型
     */
    private void checkPrimaryKeyValid(String tableName, List<PrimaryKey> primaryKeyList) {
        // Refuses a null or empty key list, then validates each key through the varargs overload.
        Preconditions.checkArgument(null != primaryKeyList && primaryKeyList.size() > 0,
            "primaryKeys should not be empty!");
        checkPrimaryKeyValid(tableName, primaryKeyList.toArray(new PrimaryKey[0]));
    }

    /**
     * Same rule for varargs: at least one key, each checked against the table's schemas. getRange
     * passes its start and end keys here.
     */
    private void checkPrimaryKeyValid(String tableName, PrimaryKey... primaryKeys) {
        Preconditions.checkArgument(null != primaryKeys && primaryKeys.length > 0,
            "primaryKeys should not be empty!");
        for (PrimaryKey primaryKey : primaryKeys) {
            checkPrimaryKeyValid(tableName, primaryKey);
        }
    }

    /**
     * Requires the key to have exactly as many columns as the cached schema, and each column's
     * value type to equal the schema type at the same position.
     */
    private void checkPrimaryKeyValid(String tableName, PrimaryKey primaryKey) {
        PrimaryKeySchema[] keySchemas = this.keyCache.get(tableName);
        PrimaryKeyColumn[] keyColumns = primaryKey.getPrimaryKeyColumns();
        // A count mismatch fails before the positional loop, so keyColumns[index] never runs past
        // the end.
        Preconditions.checkArgument(keySchemas.length == keyColumns.length,
            "Invalid primaryKey!");
        int index = 0;
        for (PrimaryKeySchema keySchema : keySchemas) {
            // Positional check: with schema [STRING, INTEGER] and key ("a", "b"), position 1 is
            // STRING against INTEGER, so the mismatch is printed to stderr and thrown.
            PrimaryKeyType type = keyColumns[index++].getValue().getType();
            PrimaryKeyType keyType = keySchema.getType();
            if (keyType != type) {
                String msg = String.format("PrimaryKeyType[%s] does not match the defined type[%s] !", type.toString(), keyType.toString());
                System.err.println(msg);
                throw new IllegalArgumentException(msg);
            }
        }
    }

    /**
     * Sends each mutation as its own put or delete call, in list order. There is no batching, so a
     * failure midway leaves earlier mutations applied.
     */
    private void execMutations(Table client, List<Mutation> mutations) throws IOException {
        // An empty or null list prints a warning to standard output and returns without contacting
        // the table.
        if (null == mutations || mutations.isEmpty()) {
            System.out.println("WARN: Mutations is empty! Omit it!");
            return;
        }
        for (Mutation item : mutations) {
            if (item instanceof Put) {
                client.put((Put)item);
            } else if (item instanceof Delete) {
                client.delete((Delete)item);
            }  else {
                throw new IllegalStateException(
                    "Unsupported mutation type:" + item.getClass().getSimpleName());
            }
        }
    }
}
