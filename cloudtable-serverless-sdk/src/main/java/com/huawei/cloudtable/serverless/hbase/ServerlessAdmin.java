/*
 * Serves the HBase Admin interface over one ServerlessRemoteAdmin, built in the constructor from
 * the connection's serverless settings and Configuration; that field is the object's only state. A
 * mapped call turns a TableName into its string form, calls the remote admin and converts the
 * returned REST model (table list, schema, namespace or region info) back into HBase types. When
 * the remote query yields null, single-object lookups return null while list lookups return empty
 * results. close passes on to the remote admin.
 */
package com.huawei.cloudtable.serverless.hbase;

import com.huawei.cloudtable.serverless.client.ServerlessClient;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Future;
import java.util.regex.Pattern;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.hbase.ClusterStatus;
import org.apache.hadoop.hbase.HColumnDescriptor;
import org.apache.hadoop.hbase.HRegionInfo;
import org.apache.hadoop.hbase.HTableDescriptor;
import org.apache.hadoop.hbase.NamespaceDescriptor;
import org.apache.hadoop.hbase.NamespaceNotFoundException;
import org.apache.hadoop.hbase.ProcedureInfo;
import org.apache.hadoop.hbase.ServerName;
import org.apache.hadoop.hbase.TableExistsException;
import org.apache.hadoop.hbase.TableName;
import org.apache.hadoop.hbase.TableNotFoundException;
import org.apache.hadoop.hbase.client.Admin;
import org.apache.hadoop.hbase.client.Connection;
import org.apache.hadoop.hbase.client.security.SecurityCapability;
import org.apache.hadoop.hbase.ipc.CoprocessorRpcChannel;
import org.apache.hadoop.hbase.protobuf.generated.AdminProtos;
import org.apache.hadoop.hbase.protobuf.generated.HBaseProtos;
import org.apache.hadoop.hbase.protobuf.generated.MasterProtos;
import org.apache.hadoop.hbase.quotas.QuotaFilter;
import org.apache.hadoop.hbase.quotas.QuotaRetriever;
import org.apache.hadoop.hbase.quotas.QuotaSettings;
import org.apache.hadoop.hbase.regionserver.wal.FailedLogCloseException;
import org.apache.hadoop.hbase.rest.client.ServerlessRemoteAdmin;
import org.apache.hadoop.hbase.rest.model.NamespacesInstanceModel;
import org.apache.hadoop.hbase.rest.model.NamespacesModel;
import org.apache.hadoop.hbase.rest.model.TableInfoModel;
import org.apache.hadoop.hbase.rest.model.TableListModel;
import org.apache.hadoop.hbase.rest.model.TableModel;
import org.apache.hadoop.hbase.rest.model.TableRegionModel;
import org.apache.hadoop.hbase.rest.model.TableSchemaModel;
import org.apache.hadoop.hbase.snapshot.HBaseSnapshotException;
import org.apache.hadoop.hbase.snapshot.RestoreSnapshotException;
import org.apache.hadoop.hbase.snapshot.SnapshotCreationException;
import org.apache.hadoop.hbase.snapshot.UnknownSnapshotException;
import org.apache.hadoop.hbase.util.Pair;

/**
 * The {@link Admin} that {@link ServerlessConnection#getAdmin()} returns. Each call goes through the
 * {@link ServerlessRemoteAdmin} method of the same purpose; calls with no REST counterpart throw
 * UnsupportedOperationException.
 */
public class ServerlessAdmin implements Admin {

  /**
   * Set once in the constructor and used by every mapped call; the connection itself is not kept,
   * and getConnection and getConfiguration throw rather than return it.
   */
  private final ServerlessRemoteAdmin remoteAdmin;

  public ServerlessAdmin(ServerlessConnection connection) {
    // getServerlessConf must return non-null, or construction fails with a NullPointerException;
    // the Configuration passed next comes from the same connection.
    ServerlessClient client = connection.getServerlessConf().createClient();
    this.remoteAdmin = new ServerlessRemoteAdmin(client, connection.getConfiguration());
  }

  /**
   * A missing list is an empty array.
   */
  private static TableName[] toTableNames(TableListModel model) {
    List<TableName> tableNames = new ArrayList<>();
    // A null model gives an empty array rather than null, so callers can loop over the result
    // without checking it.
    if (null != model) {
      for (TableModel table : model.getTables()) {
        // TableName.valueOf splits a "namespace:qualifier" string, so "ns1:t1" becomes namespace
        // ns1 with qualifier t1, while a bare "t1" falls into the default namespace.
        tableNames.add(TableName.valueOf(table.getName()));
      }
    }
    // The zero-length array only fixes the element type; toArray allocates one of the right size,
    // so two tables give a two-element TableName[].
    return tableNames.toArray(new TableName[0]);
  }

  @Override
  public int getOperationTimeout() {
    // This admin holds no timeout setting, so the getter throws instead of returning a value.
    throw new UnsupportedOperationException("getOperationTimeout");
  }

  @Override
  public void abort(String why, Throwable e) {
    // Both abort and isAborted throw, so code that treats this admin as an Abortable gets
    // UnsupportedOperationException from either call.
    throw new UnsupportedOperationException("abort");
  }

  @Override
  public boolean isAborted() {
    throw new UnsupportedOperationException("isAborted");
  }

  @Override
  public Connection getConnection() {
    // The constructor's connection is not stored, so there is no Connection to hand back.
    throw new UnsupportedOperationException("getConnection");
  }

  @Override
  public boolean tableExists(final TableName tableName) throws IOException {
    // The full string name goes to the remote admin, including the namespace prefix when the table
    // is not in the default namespace.
    return remoteAdmin.tableExists(tableName.getNameAsString());
  }

  @Override
  public HTableDescriptor[] listTables() throws IOException {
    // None of the five listTables overloads is mapped; listTableNames() gives names only, and
    // getTableDescriptor fetches one schema at a time.
    throw new UnsupportedOperationException("listTables");
  }

  @Override
  public HTableDescriptor[] listTables(Pattern pattern) throws IOException {
    // Every listTables overload throws with the same message, so only a stack trace shows which
    // one was called.
    throw new UnsupportedOperationException("listTables");
  }

  @Override
  public HTableDescriptor[] listTables(String regex) throws IOException {
    throw new UnsupportedOperationException("listTables");
  }

  @Override
  public HTableDescriptor[] listTables(Pattern pattern, boolean includeSysTables) throws IOException {
    throw new UnsupportedOperationException("listTables");
  }

  @Override
  public HTableDescriptor[] listTables(String regex, boolean includeSysTables) throws IOException {
    throw new UnsupportedOperationException("listTables");
  }

  @Override
  public TableName[] listTableNames() throws IOException {
    // The only listTableNames overload that reaches the server; a null list comes back as an empty
    // array through toTableNames.
    return toTableNames(remoteAdmin.getTableList());
  }

  @Override
  public TableName[] listTableNames(Pattern pattern) throws IOException {
    // Pattern and regex filters are not applied here; callers can filter the result of
    // listTableNames() themselves.
    throw new UnsupportedOperationException("listTableNames");
  }

  @Override
  public TableName[] listTableNames(String regex) throws IOException {
    throw new UnsupportedOperationException("listTableNames");
  }

  @Override
  public TableName[] listTableNames(final Pattern pattern, final boolean includeSysTables) throws IOException {
    throw new UnsupportedOperationException("listTableNames");
  }

  @Override
  public TableName[] listTableNames(final String regex, final boolean includeSysTables) throws IOException {
    throw new UnsupportedOperationException("listTableNames");
  }

  @Override
  public HTableDescriptor getTableDescriptor(final TableName tableName) throws TableNotFoundException, IOException {
    TableSchemaModel model = remoteAdmin.queryTable(tableName.getNameAsString());
    // A null model returns null rather than throwing the declared TableNotFoundException, so
    // callers must check the result for null.
    return null == model ? null : model.getTableDescriptor();
  }

  @Override
  public void createTable(HTableDescriptor desc) throws IOException {
    // The whole descriptor goes to the remote admin with no split keys or region count; the three
    // overloads that take them throw.
    remoteAdmin.createTable(desc);
  }

  @Override
  public void createTable(HTableDescriptor desc, byte[] startKey, byte[] endKey, int numRegions) throws IOException {
    throw new UnsupportedOperationException("createTable");
  }

  @Override
  public void createTable(final HTableDescriptor desc, byte[][] splitKeys) throws IOException {
    throw new UnsupportedOperationException("createTable");
  }

  @Override
  public void createTableAsync(final HTableDescriptor desc, final byte[][] splitKeys) throws IOException {
    throw new UnsupportedOperationException("createTableAsync");
  }

  @Override
  public void deleteTable(final TableName tableName) throws IOException {
    // Deletes by string name; no disable step is made here first.
    remoteAdmin.deleteTable(tableName.getNameAsString());
  }

  @Override
  public HTableDescriptor[] deleteTables(String regex) throws IOException {
    // Regex and Pattern bulk deletes throw, so tables are deleted one name at a time through
    // deleteTable.
    throw new UnsupportedOperationException("deleteTables");
  }

  @Override
  public HTableDescriptor[] deleteTables(Pattern pattern) throws IOException {
    throw new UnsupportedOperationException("deleteTables");
  }

  @Override
  public void truncateTable(final TableName tableName, final boolean preserveSplits) throws IOException {
    // preserveSplits goes to the remote admin unchanged, and its effect is decided there.
    remoteAdmin.truncateTable(tableName.getNameAsString(), preserveSplits);
  }

  @Override
  public void enableTable(final TableName tableName) throws IOException {
    // Only the synchronous enable is mapped; the async form and the regex and Pattern bulk forms
    // below throw.
    remoteAdmin.enableTable(tableName.getNameAsString());
  }

  @Override
  public void enableTableAsync(final TableName tableName) throws IOException {
    throw new UnsupportedOperationException("enableTableAsync");
  }

  @Override
  public HTableDescriptor[] enableTables(String regex) throws IOException {
    throw new UnsupportedOperationException("enableTables");
  }

  @Override
  public HTableDescriptor[] enableTables(Pattern pattern) throws IOException {
    throw new UnsupportedOperationException("enableTables");
  }

  @Override
  public void disableTableAsync(final TableName tableName) throws IOException {
    throw new UnsupportedOperationException("disableTableAsync");
  }

  @Override
  public void disableTable(final TableName tableName) throws IOException {
    // Disable mirrors enable: the synchronous form delegates, while the async and bulk forms
    // throw.
    remoteAdmin.disableTable(tableName.getNameAsString());
  }

  @Override
  public HTableDescriptor[] disableTables(String regex) throws IOException {
    throw new UnsupportedOperationException("disableTables");
  }

  @Override
  public HTableDescriptor[] disableTables(Pattern pattern) throws IOException {
    throw new UnsupportedOperationException("disableTables");
  }

  @Override
  public boolean isTableEnabled(TableName tableName) throws IOException {
    // Neither isTableEnabled nor isTableDisabled is mapped; besides tableExists, isTableAvailable
    // below is the only table check that reaches the server.
    throw new UnsupportedOperationException("isTableEnabled");
  }

  @Override
  public boolean isTableDisabled(TableName tableName) throws IOException {
    throw new UnsupportedOperationException("isTableDisabled");
  }

  @Override
  public boolean isTableAvailable(TableName tableName) throws IOException {
    // Asks the remote admin by string name; the overload with split keys throws, so availability
    // is never checked split by split.
    return remoteAdmin.isTableAvailable(tableName.getNameAsString());
  }

  @Override
  public boolean isTableAvailable(TableName tableName, byte[][] splitKeys) throws IOException {
    throw new UnsupportedOperationException("isTableAvailable");
  }

  @Override
  public Pair<Integer, Integer> getAlterStatus(final TableName tableName) throws IOException {
    // Both getAlterStatus forms throw, and schema changes do not go through this admin either:
    // modifyTable and the column calls below throw too.
    throw new UnsupportedOperationException("getAlterStatus");
  }

  @Override
  public Pair<Integer, Integer> getAlterStatus(final byte[] tableName) throws IOException {
    throw new UnsupportedOperationException("getAlterStatus");
  }

  @Override
  public void addColumn(final TableName tableName, final HColumnDescriptor column) throws IOException {
    throw new UnsupportedOperationException("addColumn");
  }

  @Override
  public void deleteColumn(final TableName tableName, final byte[] columnName) throws IOException {
    throw new UnsupportedOperationException("deleteColumn");
  }

  @Override
  public void modifyColumn(final TableName tableName, final HColumnDescriptor descriptor) throws IOException {
    throw new UnsupportedOperationException("modifyColumn");
  }

  @Override
  public void closeRegion(final String regionname, final String serverName) throws IOException {
    // Region operations all throw, from closing a region and listing online regions through flush,
    // compaction, move, assign, unassign and offline; getTableRegions is the only region call
    // mapped.
    throw new UnsupportedOperationException("closeRegion");
  }

  @Override
  public void closeRegion(final byte[] regionname, final String serverName) throws IOException {
    throw new UnsupportedOperationException("closeRegion");
  }

  @Override
  public boolean closeRegionWithEncodedRegionName(final String encodedRegionName, final String serverName) throws IOException {
    throw new UnsupportedOperationException("closeRegionWithEncodedRegionName");
  }

  @Override
  public void closeRegion(final ServerName sn, final HRegionInfo hri) throws IOException {
    throw new UnsupportedOperationException("closeRegion");
  }

  @Override
  public List<HRegionInfo> getOnlineRegions(final ServerName sn) throws IOException {
    throw new UnsupportedOperationException("getOnlineRegions");
  }

  @Override
  public void flush(final TableName tableName) throws IOException {
    // flush and flushRegion both throw, whether asked for a whole table or for a single region.
    throw new UnsupportedOperationException("flush");
  }

  @Override
  public void flushRegion(final byte[] regionName) throws IOException {
    throw new UnsupportedOperationException("flushRegion");
  }

  @Override
  public void compact(final TableName tableName) throws IOException {
    throw new UnsupportedOperationException("compact");
  }

  @Override
  public void compactRegion(final byte[] regionName) throws IOException {
    throw new UnsupportedOperationException("compactRegion");
  }

  @Override
  public void compact(final TableName tableName, final byte[] columnFamily) throws IOException {
    throw new UnsupportedOperationException("compact");
  }

  @Override
  public void compactRegion(final byte[] regionName, final byte[] columnFamily) throws IOException {
    throw new UnsupportedOperationException("compactRegion");
  }

  @Override
  public void majorCompact(TableName tableName) throws IOException {
    // Minor and major compaction throw in every form, whether by table, region, column family or
    // whole region server.
    throw new UnsupportedOperationException("majorCompact");
  }

  @Override
  public void majorCompactRegion(final byte[] regionName) throws IOException {
    throw new UnsupportedOperationException("majorCompactRegion");
  }

  @Override
  public void majorCompact(TableName tableName, final byte[] columnFamily) throws IOException {
    throw new UnsupportedOperationException("majorCompact");
  }

  @Override
  public void majorCompactRegion(final byte[] regionName, final byte[] columnFamily) throws IOException {
    throw new UnsupportedOperationException("majorCompactRegion");
  }

  @Override
  public void compactRegionServer(final ServerName sn, boolean major) throws IOException, InterruptedException {
    throw new UnsupportedOperationException("compactRegionServer");
  }

  @Override
  public void move(final byte[] encodedRegionName, final byte[] destServerName) throws IOException {
    throw new UnsupportedOperationException("move");
  }

  @Override
  public void assign(final byte[] regionName) throws IOException {
    throw new UnsupportedOperationException("assign");
  }

  @Override
  public void unassign(final byte[] regionName, final boolean force) throws IOException {
    throw new UnsupportedOperationException("unassign");
  }

  @Override
  public void offline(final byte[] regionName) throws IOException {
    throw new UnsupportedOperationException("offline");
  }

  @Override
  public boolean setBalancerRunning(final boolean on, final boolean synchronous) throws IOException {
    // Balancer, normalizer and catalog janitor switches and queries all throw, so none of these
    // cluster settings can be read or changed here.
    throw new UnsupportedOperationException("setBalancerRunning");
  }

  @Override
  public boolean balancer() throws IOException {
    throw new UnsupportedOperationException("balancer");
  }

  @Override
  public boolean balancer(boolean force) throws IOException {
    throw new UnsupportedOperationException("balancer");
  }

  @Override
  public boolean isBalancerEnabled() throws IOException {
    throw new UnsupportedOperationException("isBalancerEnabled");
  }

  @Override
  public boolean normalize() throws IOException {
    throw new UnsupportedOperationException("normalize");
  }

  @Override
  public boolean isNormalizerEnabled() throws IOException {
    throw new UnsupportedOperationException("isNormalizerEnabled");
  }

  @Override
  public boolean setNormalizerRunning(final boolean on) throws IOException {
    throw new UnsupportedOperationException("setNormalizerRunning");
  }

  @Override
  public boolean enableCatalogJanitor(boolean enable) throws IOException {
    throw new UnsupportedOperationException("enableCatalogJanitor");
  }

  @Override
  public int runCatalogScan() throws IOException {
    throw new UnsupportedOperationException("runCatalogScan");
  }

  @Override
  public boolean isCatalogJanitorEnabled() throws IOException {
    throw new UnsupportedOperationException("isCatalogJanitorEnabled");
  }

  @Override
  public void mergeRegions(final byte[] nameOfRegionA, final byte[] nameOfRegionB, final boolean forcible) throws IOException {
    // Region merge and every split form, by table or by region, with or without a split point,
    // throw.
    throw new UnsupportedOperationException("mergeRegions");
  }

  @Override
  public void split(final TableName tableName) throws IOException {
    throw new UnsupportedOperationException("split");
  }

  @Override
  public void splitRegion(final byte[] regionName) throws IOException {
    throw new UnsupportedOperationException("splitRegion");
  }

  @Override
  public void split(final TableName tableName, final byte[] splitPoint) throws IOException {
    throw new UnsupportedOperationException("split");
  }

  @Override
  public void splitRegion(final byte[] regionName, final byte[] splitPoint) throws IOException {
    throw new UnsupportedOperationException("splitRegion");
  }

  @Override
  public void modifyTable(final TableName tableName, final HTableDescriptor htd) throws IOException {
    // A table's schema cannot be changed after creation through this admin.
    throw new UnsupportedOperationException("modifyTable");
  }

  @Override
  public void shutdown() throws IOException {
    // Cluster shutdown, master stop and region server stop all throw.
    throw new UnsupportedOperationException("shutdown");
  }

  @Override
  public void stopMaster() throws IOException {
    throw new UnsupportedOperationException("stopMaster");
  }

  @Override
  public void stopRegionServer(final String hostnamePort) throws IOException {
    throw new UnsupportedOperationException("stopRegionServer");
  }

  @Override
  public ClusterStatus getClusterStatus() throws IOException {
    // Cluster status is not mapped, so callers get no server list or load figures from here.
    throw new UnsupportedOperationException("getClusterStatus");
  }

  @Override
  public Configuration getConfiguration() {
    // The Configuration handed to the remote admin in the constructor is not kept in this object,
    // so this getter throws.
    throw new UnsupportedOperationException("getConfiguration");
  }

  @Override
  public void createNamespace(final NamespaceDescriptor descriptor) throws IOException {
    // The whole descriptor, name and configuration entries together, is passed to the remote
    // admin.
    remoteAdmin.createNamespace(descriptor);
  }

  @Override
  public void modifyNamespace(final NamespaceDescriptor descriptor) throws IOException {
    // Namespaces can be created, read and deleted here, but not modified.
    throw new UnsupportedOperationException("modifyNamespace");
  }

  @Override
  public void deleteNamespace(final String name) throws IOException {
    // Namespaces are addressed by plain name, so there is no TableName conversion here.
    remoteAdmin.deleteNamespace(name);
  }

  @Override
  public NamespaceDescriptor getNamespaceDescriptor(final String name) throws NamespaceNotFoundException, IOException {
    // A null model means no descriptor is built and null is returned, rather than the declared
    // NamespaceNotFoundException.
    NamespacesInstanceModel model = remoteAdmin.queryNamespace(name);
    if (null == model) {
      return null;
    }
    // The descriptor starts with the name alone, and the remote properties are copied in
    // afterwards.
    NamespaceDescriptor descriptor = NamespaceDescriptor.create(name).build();
    if (null != model.getProperties()) {
      // Each remote property becomes one configuration entry: properties {Type=CAPACITY,
      // Description=logs} give a descriptor whose getConfigurationValue("Type") is "CAPACITY".
      for (Map.Entry<String, String> property : model.getProperties().entrySet()) {
        descriptor.setConfiguration(property.getKey(), property.getValue());
      }
    }
    return descriptor;
  }

  @Override
  public NamespaceDescriptor[] listNamespaceDescriptors() throws IOException {
    NamespacesModel model = remoteAdmin.listNamespaces();
    List<NamespaceDescriptor> descriptors = new ArrayList<>();
    // Either a null model or a null name list gives an empty array.
    if (null != model && null != model.getNamespaces()) {
      for (String name : model.getNamespaces()) {
        // The list carries names only, so each descriptor here has no properties;
        // getNamespaceDescriptor fetches them for one name.
        descriptors.add(NamespaceDescriptor.create(name).build());
      }
    }
    return descriptors.toArray(new NamespaceDescriptor[0]);
  }

  @Override
  public HTableDescriptor[] listTableDescriptorsByNamespace(final String name) throws IOException {
    // Full descriptors per namespace throw; listTableNamesByNamespace below returns names only.
    throw new UnsupportedOperationException("listTableDescriptorsByNamespace");
  }

  @Override
  public TableName[] listTableNamesByNamespace(final String name) throws IOException {
    // Same conversion as listTableNames(), so a null list again gives an empty array and each name
    // is parsed by TableName.valueOf.
    return toTableNames(remoteAdmin.listTablesInNamespace(name));
  }

  @Override
  public List<HRegionInfo> getTableRegions(final TableName tableName) throws IOException {
    TableInfoModel model = remoteAdmin.queryTableRegions(tableName.getNameAsString());
    List<HRegionInfo> regions = new ArrayList<>();
    // A null model gives an empty list, not null, unlike getTableDescriptor.
    if (null != model) {
      for (TableRegionModel region : model.getRegions()) {
        // Each region is rebuilt locally from the passed TableName, its start and end keys and its
        // id, with split set to false, and carries no server location; an empty start key, end key
        // "m" and id 42 give the table's first region, ending at "m".
        regions.add(new HRegionInfo(tableName, region.getStartKey(), region.getEndKey(), false, region.getId()));
      }
    }
    // The result is a new ArrayList that callers may change freely.
    return regions;
  }

  @Override
  public void close() throws IOException {
    // Closing passes on to the remote admin; this object holds nothing else to release.
    remoteAdmin.close();
  }

  @Override
  public HTableDescriptor[] getTableDescriptorsByTableName(List<TableName> tableNames) throws IOException {
    // Batch descriptor lookups throw; getTableDescriptor can be called once per table instead.
    throw new UnsupportedOperationException("getTableDescriptorsByTableName");
  }

  @Override
  public HTableDescriptor[] getTableDescriptors(List<String> names) throws IOException {
    throw new UnsupportedOperationException("getTableDescriptors");
  }

  @Override
  public boolean abortProcedure(final long procId, final boolean mayInterruptIfRunning) throws IOException {
    // Every procedure call throws: both abort forms, listing, executing with or without a return
    // value, and checking whether one has finished.
    throw new UnsupportedOperationException("abortProcedure");
  }

  @Override
  public ProcedureInfo[] listProcedures() throws IOException {
    throw new UnsupportedOperationException("listProcedures");
  }

  @Override
  public Future<Boolean> abortProcedureAsync(final long procId, final boolean mayInterruptIfRunning) throws IOException {
    throw new UnsupportedOperationException("abortProcedureAsync");
  }

  @Override
  public void rollWALWriter(ServerName serverName) throws IOException, FailedLogCloseException {
    // WAL rolling, master coprocessor listing, and compaction state and timestamp queries all
    // throw.
    throw new UnsupportedOperationException("rollWALWriter");
  }

  @Override
  public String[] getMasterCoprocessors() throws IOException {
    throw new UnsupportedOperationException("getMasterCoprocessors");
  }

  @Override
  public AdminProtos.GetRegionInfoResponse.CompactionState getCompactionState(final TableName tableName) throws IOException {
    throw new UnsupportedOperationException("getCompactionState");
  }

  @Override
  public AdminProtos.GetRegionInfoResponse.CompactionState getCompactionStateForRegion(final byte[] regionName) throws IOException {
    throw new UnsupportedOperationException("getCompactionStateForRegion");
  }

  @Override
  public long getLastMajorCompactionTimestamp(final TableName tableName) throws IOException {
    throw new UnsupportedOperationException("getLastMajorCompactionTimestamp");
  }

  @Override
  public long getLastMajorCompactionTimestampForRegion(final byte[] regionName) throws IOException {
    throw new UnsupportedOperationException("getLastMajorCompactionTimestampForRegion");
  }

  @Override
  public void snapshot(final String snapshotName, final TableName tableName) throws IOException, SnapshotCreationException, IllegalArgumentException {
    // Every snapshot operation throws: taking, checking, restoring, cloning, listing and deleting,
    // whether given by name, pattern or description.
    throw new UnsupportedOperationException("snapshot");
  }

  @Override
  public void snapshot(final byte[] snapshotName, final TableName tableName) throws IOException, SnapshotCreationException, IllegalArgumentException {
    throw new UnsupportedOperationException("snapshot");
  }

  @Override
  public void snapshot(final String snapshotName, final TableName tableName, HBaseProtos.SnapshotDescription.Type type) throws IOException, SnapshotCreationException, IllegalArgumentException {
    throw new UnsupportedOperationException("snapshot");
  }

  @Override
  public void snapshot(HBaseProtos.SnapshotDescription snapshot) throws IOException, SnapshotCreationException, IllegalArgumentException {
    throw new UnsupportedOperationException("snapshot");
  }

  @Override
  public MasterProtos.SnapshotResponse takeSnapshotAsync(HBaseProtos.SnapshotDescription snapshot) throws IOException, SnapshotCreationException {
    throw new UnsupportedOperationException("takeSnapshotAsync");
  }

  @Override
  public boolean isSnapshotFinished(final HBaseProtos.SnapshotDescription snapshot) throws IOException, HBaseSnapshotException, UnknownSnapshotException {
    throw new UnsupportedOperationException("isSnapshotFinished");
  }

  @Override
  public void restoreSnapshot(final byte[] snapshotName) throws IOException, RestoreSnapshotException {
    throw new UnsupportedOperationException("restoreSnapshot");
  }

  @Override
  public void restoreSnapshot(final String snapshotName) throws IOException, RestoreSnapshotException {
    throw new UnsupportedOperationException("restoreSnapshot");
  }

  @Override
  public void restoreSnapshot(final byte[] snapshotName, final boolean takeFailSafeSnapshot) throws IOException, RestoreSnapshotException {
    throw new UnsupportedOperationException("restoreSnapshot");
  }

  @Override
  public void restoreSnapshot(final String snapshotName, boolean takeFailSafeSnapshot) throws IOException, RestoreSnapshotException {
    throw new UnsupportedOperationException("restoreSnapshot");
  }

  @Override
  public void cloneSnapshot(final byte[] snapshotName, final TableName tableName) throws IOException, TableExistsException, RestoreSnapshotException {
    throw new UnsupportedOperationException("cloneSnapshot");
  }

  @Override
  public void cloneSnapshot(final String snapshotName, final TableName tableName) throws IOException, TableExistsException, RestoreSnapshotException {
    throw new UnsupportedOperationException("cloneSnapshot");
  }

  @Override
  public void execProcedure(String signature, String instance, Map<String, String> props) throws IOException {
    throw new UnsupportedOperationException("execProcedure");
  }

  @Override
  public byte[] execProcedureWithRet(String signature, String instance, Map<String, String> props) throws IOException {
    throw new UnsupportedOperationException("execProcedureWithRet");
  }

  @Override
  public boolean isProcedureFinished(String signature, String instance, Map<String, String> props) throws IOException {
    throw new UnsupportedOperationException("isProcedureFinished");
  }

  @Override
  public List<HBaseProtos.SnapshotDescription> listSnapshots() throws IOException {
    // With no snapshot listing available, there is also no name to restore, clone or delete
    // through this admin.
    throw new UnsupportedOperationException("listSnapshots");
  }

  @Override
  public List<HBaseProtos.SnapshotDescription> listSnapshots(String regex) throws IOException {
    throw new UnsupportedOperationException("listSnapshots");
  }

  @Override
  public List<HBaseProtos.SnapshotDescription> listSnapshots(Pattern pattern) throws IOException {
    throw new UnsupportedOperationException("listSnapshots");
  }

  @Override
  public List<HBaseProtos.SnapshotDescription> listTableSnapshots(String tableNameRegex, String snapshotNameRegex) throws IOException {
    throw new UnsupportedOperationException("listTableSnapshots");
  }

  @Override
  public List<HBaseProtos.SnapshotDescription> listTableSnapshots(Pattern tableNamePattern, Pattern snapshotNamePattern) throws IOException {
    throw new UnsupportedOperationException("listTableSnapshots");
  }

  @Override
  public void deleteSnapshot(final byte[] snapshotName) throws IOException {
    throw new UnsupportedOperationException("deleteSnapshot");
  }

  @Override
  public void deleteSnapshot(final String snapshotName) throws IOException {
    throw new UnsupportedOperationException("deleteSnapshot");
  }

  @Override
  public void deleteSnapshots(final String regex) throws IOException {
    throw new UnsupportedOperationException("deleteSnapshots");
  }

  @Override
  public void deleteSnapshots(final Pattern pattern) throws IOException {
    throw new UnsupportedOperationException("deleteSnapshots");
  }

  @Override
  public void deleteTableSnapshots(String tableNameRegex, String snapshotNameRegex) throws IOException {
    throw new UnsupportedOperationException("deleteTableSnapshots");
  }

  @Override
  public void deleteTableSnapshots(Pattern tableNamePattern, Pattern snapshotNamePattern) throws IOException {
    throw new UnsupportedOperationException("deleteTableSnapshots");
  }

  @Override
  public void setQuota(final QuotaSettings quota) throws IOException {
    // Quotas can be neither set nor read back.
    throw new UnsupportedOperationException("setQuota");
  }

  @Override
  public QuotaRetriever getQuotaRetriever(final QuotaFilter filter) throws IOException {
    throw new UnsupportedOperationException("getQuotaRetriever");
  }

  @Override
  public CoprocessorRpcChannel coprocessorService() {
    // No coprocessor channel is offered, neither to the master nor to a region server.
    throw new UnsupportedOperationException("coprocessorService");
  }

  @Override
  public CoprocessorRpcChannel coprocessorService(ServerName sn) {
    throw new UnsupportedOperationException("coprocessorService");
  }

  @Override
  public void updateConfiguration(ServerName server) throws IOException {
    // Configuration reloads throw, whether asked of one server or of all.
    throw new UnsupportedOperationException("updateConfiguration");
  }

  @Override
  public void updateConfiguration() throws IOException {
    throw new UnsupportedOperationException("updateConfiguration");
  }

  @Override
  public int getMasterInfoPort() throws IOException {
    // The master info port and the security capabilities are not exposed here.
    throw new UnsupportedOperationException("getMasterInfoPort");
  }

  @Override
  public List<SecurityCapability> getSecurityCapabilities() throws IOException {
    throw new UnsupportedOperationException("getSecurityCapabilities");
  }

  @Override
  public boolean[] setSplitOrMergeEnabled(final boolean enabled, final boolean synchronous, final MasterSwitchType... switchTypes) throws IOException {
    // Split and merge switches can be neither set nor read; the two calls throw with different
    // messages, so the message alone tells them apart.
    throw new UnsupportedOperationException("setSplitOrMergeEnabled");
  }

  @Override
  public boolean isSplitOrMergeEnabled(final MasterSwitchType switchType) throws IOException {
    throw new UnsupportedOperationException("isSplitOrMergeEnabled");
  }
}
