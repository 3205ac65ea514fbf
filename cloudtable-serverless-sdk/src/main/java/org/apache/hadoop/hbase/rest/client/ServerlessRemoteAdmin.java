package org.apache.hadoop.hbase.rest.client;

import com.huawei.cloudtable.serverless.common.NamespaceType;

import java.io.Closeable;
import java.io.IOException;
import java.io.InterruptedIOException;

import org.apache.hadoop.classification.InterfaceAudience;
import org.apache.hadoop.classification.InterfaceStability;
import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.hbase.HColumnDescriptor;
import org.apache.hadoop.hbase.HTableDescriptor;
import org.apache.hadoop.hbase.NamespaceDescriptor;
import org.apache.hadoop.hbase.TableNotFoundException;
import org.apache.hadoop.hbase.rest.Constants;
import org.apache.hadoop.hbase.rest.model.NamespacesInstanceModel;
import org.apache.hadoop.hbase.rest.model.NamespacesModel;
import org.apache.hadoop.hbase.rest.model.TableInfoModel;
import org.apache.hadoop.hbase.rest.model.TableListModel;
import org.apache.hadoop.hbase.rest.model.TableSchemaModel;
import org.apache.hadoop.hbase.util.Bytes;

/**
 * A remote admin class to operate namespace or performance space related method
 */
@InterfaceAudience.Public
@InterfaceStability.Stable
public class ServerlessRemoteAdmin extends RemoteAdmin implements Closeable {

  private final Client client;
  private final Configuration conf;
  private final String accessToken;
  /**
   * Total attempts per request. A value of 0 or less makes every call throw "timed out" without
   * sending anything.
   */
  private final int maxRetries;
  /**
   * Pause in milliseconds after each 509 response, and between existence checks in truncateTable.
   */
  private final long sleepTime;

  /**
   * Constructor
   * 
   * @param client
   * @param conf
   */
  public ServerlessRemoteAdmin(Client client, Configuration conf) {
    // No access token, so paths start at "/" with no token segment.
    this(client, conf, null);
  }

  /**
   * Constructor
   * 
   * @param client
   * @param conf
   * @param accessToken
   */
  public ServerlessRemoteAdmin(Client client, Configuration conf, String accessToken) {
    super(client, conf, accessToken);
    this.client = client;
    this.conf = conf;
    this.accessToken = accessToken;
    // Read once at construction, so later changes to conf do not affect this instance.
    this.maxRetries = conf.getInt("hbase.rest.client.max.retries", 10);
    this.sleepTime = conf.getLong("hbase.rest.client.sleep", 1000);
  }

  /**
   * Create one namespace. namespace has a type indicate that it operate a performance space or a
   * capacity space.
   * 
   * @param namespaceName
   */
  public void createNamespace(String namespaceName) throws IOException {
    // Namespaces created without a type are PERFORMANCE.
    createNamespace(namespaceName, NamespaceType.PERFORMANCE);
  }

  /**
   * Create one namespace. namespace has a type indicate that it operate a performance space or a
   * capacity space.
   * 
   * @param namespaceName
   * @param type
   */
  public void createNamespace(String namespaceName, NamespaceType type) throws IOException {
    // The description defaults to an empty string here.
    createNamespace(Bytes.toBytes(namespaceName), type, "");
  }

  /**
   * Create one namespace. namespace has a type indicate that it operate a performance space or a
   * capacity space.
   * 
   * @param namespaceName
   * @param description
   */
  public void createNamespace(String namespaceName, String description) throws IOException {
    createNamespace(Bytes.toBytes(namespaceName), NamespaceType.PERFORMANCE, description);
  }

  /**
   * Create one namespace. namespace has a type indicate that it operate a performance space or a
   * capacity space.
   * 
   * @param namespaceName
   * @param type
   * @param description
   */
  public void createNamespace(String namespaceName, NamespaceType type, String description)
      throws IOException {
    createNamespace(Bytes.toBytes(namespaceName), type, description);
  }

  /**
   * Create one namespace. namespace has a type indicate that it operate a performance space or a
   * capacity space.
   * 
   * @param descriptor
   */
  public void createNamespace(NamespaceDescriptor descriptor) throws IOException {
    String name = descriptor.getName();
    // "Type" is the same key createNamespace writes. A missing or unrecognised value falls back to
    // PERFORMANCE.
    String type = descriptor.getConfiguration().get("Type");
    NamespaceType t = NamespaceType.PERFORMANCE;
    if (NamespaceType.CAPACITY.getType().equals(type)) {
      t = NamespaceType.CAPACITY;
    }
    String description = descriptor.getConfiguration().get("Description");
    // A missing "Description" entry passes null through as the description property.
    createNamespace(name.getBytes(), t, description);
  }

  /**
   * Create one namespace. namespace has a type indicate that it operate a performance space or a
   * capacity space.
   * 
   * @param namespaceName
   * @param type
   * @param description
   */
  public void createNamespace(final byte[] namespaceName, NamespaceType type, String description)
      throws IOException {
    // toStringBinary escapes non-printable bytes, so the name in the path and the
    // default-namespace check both use the escaped form.
    String name = Bytes.toStringBinary(namespaceName);
    // The default namespace is never created. The call returns without contacting the server.
    if (name.equals(NamespaceDescriptor.DEFAULT_NAMESPACE_NAME_STR)) { // skip default namespace
      return;
    }
    NamespacesInstanceModel model = new NamespacesInstanceModel(name);
    model.addProperty("Type", type.getType());
    model.addProperty("Description", description);
    StringBuilder path = buildBasePath();
    path.append("namespaces");
    path.append('/');
    path.append(name);
    int code = 0;
    // maxRetries counts attempts, not extra retries. Only 509 is retried, after a sleep. With the
    // defaults of 10 and 1000 ms that is up to about 10 s of sleeping before "timed out".
    for (int i = 0; i < maxRetries; i++) {
      Response response =
          client.post(path.toString(), Constants.MIMETYPE_PROTOBUF, model.createProtobufOutput());
      code = response.getCode();
      switch (code) {
      // Both 200 and 201 count as a successful create.
      case 200:
        return;
      case 201:
        return;
      case 509:
        sleep();
        break;
      default:
        throw new IOException("create request to " + path.toString() + " returned " + code + ", "
            + Bytes.toString(response.getBody()));
      }
    }
    throw new IOException("create request to " + path.toString() + " timed out");
  }

  /**
   * Query namespace by namespace name
   * 
   * @param namespaceName
   * @return the details of this namespace
   */
  public NamespacesInstanceModel queryNamespace(String namespaceName) throws IOException {
    return queryNamespace(Bytes.toBytes(namespaceName));
  }

  /**
   * Query namespace by namespace name
   * 
   * @param namespaceName
   * @return the details of this namespace
   */
  public NamespacesInstanceModel queryNamespace(final byte[] namespaceName) throws IOException {
    StringBuilder path = buildBasePath();
    path.append("namespaces");
    path.append('/');
    path.append(Bytes.toStringBinary(namespaceName));
    int code = 0;
    for (int i = 0; i < maxRetries; i++) {
      Response response = client.get(path.toString(), Constants.MIMETYPE_PROTOBUF);
      code = response.getCode();
      switch (code) {
      case 200:
        NamespacesInstanceModel model = new NamespacesInstanceModel(Bytes.toStringBinary(namespaceName));
        return (NamespacesInstanceModel) model.getObjectFromMessage(response.getBody());
      case 404:
        // A missing namespace yields null rather than an exception. namespaceExists depends on
        // this.
        return null;
      case 509:
        sleep();
        break;
      default:
        throw new IOException("query request to " + path.toString() + " returned " + code + ", "
            + Bytes.toString(response.getBody()));
      }
    }
    throw new IOException("query request to " + path.toString() + " timed out");
  }

  /**
   * Returns true if the specified namespace exits.
   * 
   * @param namespaceName
   * @return true if namespace exists
   * @throws IOException
   */
  public boolean namespaceExists(final String namespaceName) throws IOException {
    return namespaceExists(Bytes.toBytes(namespaceName));
  }

  /**
   * Returns true if the specified namespace exits.
   * 
   * @param namespaceName
   * @return true if namespace exists
   * @throws IOException
   */
  public boolean namespaceExists(final byte[] namespaceName) throws IOException {
    NamespacesInstanceModel model = queryNamespace(namespaceName);
    // Only a 404 gives false. Any other non-509 failure propagates as an IOException.
    return model != null;
  }

  /**
   * Delete one namespace.
   * 
   * @param namespaceName
   */
  public void deleteNamespace(String namespaceName) throws IOException {
    deleteNamespace(Bytes.toBytes(namespaceName));
  }

  /**
   * Delete one namespace.
   * 
   * @param namespaceName
   */
  public void deleteNamespace(final byte[] namespaceName) throws IOException {
    String name = Bytes.toStringBinary(namespaceName);
    // The default namespace is never deleted. The call returns without contacting the server.
    if (name.equals(NamespaceDescriptor.DEFAULT_NAMESPACE_NAME_STR)) {
      return;
    }
    StringBuilder path = buildBasePath();
    path.append("namespaces");
    path.append('/');
    path.append(name);
    int code = 0;
    for (int i = 0; i < maxRetries; i++) {
      Response response = client.delete(path.toString());
      code = response.getCode();
      switch (code) {
      case 200:
        return;
      case 509:
        sleep();
        break;
      default:
        throw new IOException("delete request to " + path.toString() + " returned " + code + ", "
            + Bytes.toString(response.getBody()));
      }
    }
    throw new IOException("delete request to " + path.toString() + " timed out");
  }

  /**
   * List all namespaces
   * 
   * @return a model contain all namespaces
   * @throws IOException
   */
  public NamespacesModel listNamespaces() throws IOException {
    StringBuilder path = buildBasePath();
    path.append("namespaces");
    int code = 0;
    for (int i = 0; i < maxRetries; i++) {
      Response response = client.get(path.toString(), Constants.MIMETYPE_PROTOBUF);
      code = response.getCode();
      switch (code) {
      case 200:
        NamespacesModel t = new NamespacesModel();
        return (NamespacesModel) t.getObjectFromMessage(response.getBody());
      case 404:
        // A 404 yields null instead of an empty model.
        return null;
      case 509:
        sleep();
        break;
      default:
        throw new IOException("get request to " + path.toString() + " request returned " + code
            + ", " + Bytes.toString(response.getBody()));
      }
    }
    throw new IOException("get request to " + path.toString() + " request timed out");
  }

  /**
   * List all tables in one namespace
   * 
   * @param namespaceName namespace name
   * @return a model contain all tables in this namespace
   */
  public TableListModel listTablesInNamespace(String namespaceName) throws IOException {
    return listTablesInNamespace(Bytes.toBytes(namespaceName));
  }

  /**
   * List all tables in one namespace
   * 
   * @param namespaceName namespace name
   * @return a model contain all tables in this namespace
   */
  public TableListModel listTablesInNamespace(final byte[] namespaceName) throws IOException {
    StringBuilder path = buildBasePath();
    path.append("namespaces");
    path.append('/');
    // Decodes the name as UTF-8 with no escaping, unlike the other namespace paths, which use
    // toStringBinary.
    path.append(Bytes.toString(namespaceName));
    path.append('/');
    path.append("tables");
    int code = 0;
    for (int i = 0; i < maxRetries; i++) {
      Response response = client.get(path.toString(), Constants.MIMETYPE_PROTOBUF);
      code = response.getCode();
      switch (code) {
      case 200:
        TableListModel t = new TableListModel();
        return (TableListModel) t.getObjectFromMessage(response.getBody());
      case 404:
        return null;
      case 509:
        sleep();
        break;
      default:
        throw new IOException("get request to " + path.toString() + " request returned " + code
            + ", " + Bytes.toString(response.getBody()));
      }
    }
    throw new IOException("get request to " + path.toString() + " request timed out");
  }

  /**
   * Check if a table is available.
   * 
   * @param tableName name of table to check
   * @return true if the table exists
   * @throws IOException if a remote or network exception occurs
   */
  public boolean isTableAvailable(String tableName) throws IOException {
    return isTableAvailable(Bytes.toBytes(tableName));
  }

  /**
   * Check if a table is available.
   * 
   * @param tableName name of table to check
   * @return true if the table exists
   * @throws IOException if a remote or network exception occurs
   */
  public boolean isTableAvailable(final byte[] tableName) throws IOException {
    StringBuilder path = buildBasePath();
    path.append(Bytes.toStringBinary(tableName));
    path.append('/');
    path.append("exists");
    int code = 0;
    for (int i = 0; i < maxRetries; i++) {
      Response response = client.get(path.toString(), Constants.MIMETYPE_PROTOBUF);
      code = response.getCode();
      switch (code) {
      case 200:
        return true;
      // A missing table gives false. Codes other than 200, 404 and 509 throw.
      case 404:
        return false;
      case 509:
        sleep();
        break;
      default:
        throw new IOException("get request to " + path.toString() + " returned " + code);
      }
    }
    throw new IOException("get request to " + path.toString() + " timed out");
  }

  /**
   * Creates a new table.
   * 
   * @param desc table descriptor for table
   * @throws IOException if a remote or network exception occurs
   */
  public void createTable(final HTableDescriptor desc) throws IOException {
    // Must run before the TableSchemaModel is built so the model carries the -1 TTL. It changes
    // the caller's descriptor in place.
    checkTTL(desc);
    TableSchemaModel model = new TableSchemaModel(desc);
    StringBuilder path = buildBasePath();
    path.append(desc.getTableName());
    path.append('/');
    path.append("schema");
    int code = 0;
    for (int i = 0; i < maxRetries; i++) {
      Response response = null;
      // a "Method" value of POST on the descriptor sends a POST, otherwise a PUT
      String method = desc.getValue("Method");
      if ("POST".equals(method)) {
        response = client.post(path.toString(), Constants.MIMETYPE_PROTOBUF, model.createProtobufOutput());
      } else {
        response = client.put(path.toString(), Constants.MIMETYPE_PROTOBUF, model.createProtobufOutput());
      }
      code = response.getCode();
      switch (code) {
      // Both 200 and 201 count as a successful create.
      case 200:
        return;
      case 201:
        return;
      case 509:
        sleep();
        break;
      default:
        throw new IOException("create request to " + path.toString() + " returned " + code);
      }
    }
    throw new IOException("create request to " + path.toString() + " timed out");
  }

  // replaces the default "forever" TTL (Integer.MAX_VALUE) with -1
  private void checkTTL(HTableDescriptor tableDescriptor) {
    for (HColumnDescriptor columnDescriptor : tableDescriptor.getColumnFamilies()) {
      if (columnDescriptor.getTimeToLive() == Integer.MAX_VALUE) {
        columnDescriptor.setTimeToLive(-1);
      }
    }
  }

  /**
   * Deletes a table.
   * 
   * @param tableName name of table to delete
   * @throws IOException if a remote or network exception occurs
   */
  public void deleteTable(final String tableName) throws IOException {
    deleteTable(Bytes.toBytes(tableName));
  }

  /**
   * Deletes a table.
   * 
   * @param tableName name of table to delete
   * @throws IOException if a remote or network exception occurs
   */
  public void deleteTable(final byte[] tableName) throws IOException {
    StringBuilder path = buildBasePath();
    path.append(Bytes.toStringBinary(tableName));
    path.append('/');
    path.append("schema");
    int code = 0;
    for (int i = 0; i < maxRetries; i++) {
      Response response = client.delete(path.toString());
      code = response.getCode();
      switch (code) {
      // 202 means the delete was accepted, not finished. 404 is treated as success, so deleting a
      // missing table is not an error.
      case 202:
        return;
      case 404:
        return;
      case 509:
        sleep();
        break;
      default:
        throw new IOException("delete request to " + path.toString() + " returned " + code + ", "
            + Bytes.toString(response.getBody()));
      }
    }
    throw new IOException("delete request to " + path.toString() + " timed out");
  }

  /**
   * Retrieve table schema.
   * 
   * @param tableName name of table
   * @return table schema of given table
   * @throws IOException if a remote or network exception occurs
   */
  public TableSchemaModel queryTable(final String tableName) throws IOException {
    return queryTable(Bytes.toBytes(tableName));
  }

  /**
   * Retrieve table schema.
   * 
   * @param tableName name of table
   * @return table schema of given table
   * @throws IOException if a remote or network exception occurs
   */
  public TableSchemaModel queryTable(final byte[] tableName) throws IOException {
    StringBuilder path = buildBasePath();
    path.append(Bytes.toStringBinary(tableName));
    path.append('/');
    path.append("schema");
    int code = 0;
    for (int i = 0; i < maxRetries; i++) {
      Response response = client.get(path.toString(), Constants.MIMETYPE_PROTOBUF);
      code = response.getCode();
      switch (code) {
      case 200:
        TableSchemaModel t = new TableSchemaModel();
        return (TableSchemaModel) t.getObjectFromMessage(response.getBody());
      case 404:
        // A missing table yields null.
        return null;
      case 509:
        sleep();
        break;
      default:
        throw new IOException("query request to " + path.toString() + " returned " + code);
      }
    }
    throw new IOException("query request to " + path.toString() + " timed out");
  }

  /**
   * query regions status by table name
   * 
   * @param tableName name of table
   * @return get regions information in table
   * @throws IOException
   */
  public TableInfoModel queryTableRegions(String tableName) throws IOException {
    return queryTableRegions(Bytes.toBytes(tableName));
  }

  /**
   * query regions status by table name
   * 
   * @param tableName name of table
   * @return get regions information in table
   * @throws IOException
   */
  public TableInfoModel queryTableRegions(final byte[] tableName) throws IOException {
    StringBuilder path = buildBasePath();
    path.append(Bytes.toStringBinary(tableName));
    path.append('/');
    path.append("regions");
    int code = 0;
    for (int i = 0; i < maxRetries; i++) {
      Response response = client.get(path.toString(), Constants.MIMETYPE_PROTOBUF);
      code = response.getCode();
      switch (code) {
      case 200:
        TableInfoModel model = new TableInfoModel();
        return (TableInfoModel) model.getObjectFromMessage(response.getBody());
      case 404:
        // A missing table yields null.
        return null;
      case 509:
        sleep();
        break;
      default:
        throw new IOException("query table regions request to " + path.toString() + " returned "
            + code);
      }
    }
    throw new IOException("query table regions request to " + path.toString() + " timed out");
  }

  /**
   * List all tables
   * 
   * @return list all tables
   * @throws IOException a remote or network exception occurs
   */
  public TableListModel getTableList() throws IOException {
    StringBuilder path = buildBasePath();
    // Drops the trailing slash, so the table list is fetched from "" with no access token or from
    // "/token" with one, rather than "/" or "/token/".
    path.deleteCharAt(path.length() - 1);
    int code = 0;
    for (int i = 0; i < maxRetries; i++) {
      Response response = client.get(path.toString(), Constants.MIMETYPE_PROTOBUF);
      code = response.getCode();
      switch (code) {
      case 200:
        TableListModel t = new TableListModel();
        return (TableListModel) t.getObjectFromMessage(response.getBody());
      // A 404 yields null instead of an empty list.
      case 404:
        return null;
      case 509:
        sleep();
        break;
      default:
        throw new IOException("get request to " + path.toString() + " request returned " + code);
      }
    }
    throw new IOException("get request to " + path.toString() + " request timed out");
  }

  /**
   * Returns true if the specified table exists.
   * 
   * @param tableName table to check
   * @return true if table exists
   * @throws IOException if a remote or network exception occurs
   */
  public boolean tableExists(final String tableName) throws IOException {
    return tableExists(Bytes.toBytes(tableName));
  }

  /**
   * Returns true if the specified table exists.
   * 
   * @param tableName table to check
   * @return true if table exists
   * @throws IOException if a remote or network exception occurs
   */
  public boolean tableExists(final byte[] tableName) throws IOException {
    // Uses the same exists endpoint and retry rules as isTableAvailable.
    return isTableAvailable(tableName);
  }

  /**
   * Truncate a table.
   * 
   * @param tableName name of table to delete
   * @param preserveSplits true if the splits should be preserved
   * @throws IOException if a remote or network exception occurs
   */
  public void truncateTable(final String tableName, final boolean preserveSplits)
      throws IOException {
    // The schema is read before the delete because it cannot be fetched once the table is gone.
    // The table is recreated from it, with checkTTL applied again.
    TableSchemaModel model = queryTable(tableName);
    if (null == model) {
      throw new TableNotFoundException(tableName);
    }
    deleteTable(tableName);
    // wait until the table is no longer reported as existing
    int i = 0;
    // deleteTable also returns on 202, so the table may still be reported for a while. With the
    // default 10 retries this sleeps up to 11 times (i runs 0 to 10) before giving up, and each
    // check can itself retry on 509.
    while (isTableAvailable(tableName)) {
      sleep();
      if (i++ >= maxRetries) {
        throw new IOException("delete table " + tableName + " failed!");
      }
    }
    // create table
    createTable(model.getTableDescriptor());
  }

  /**
   * Does nothing.
   * 
   * @param tableName name of table to disable
   * @throws IOException if a remote or network exception occurs
   */
  public void disableTable(final String tableName) throws IOException {
    disableTable(Bytes.toBytes(tableName));
  }

  /**
   * Does nothing.
   * 
   * @param tableName name of table to disable
   * @throws IOException if a remote or network exception occurs
   */
  public void disableTable(final byte[] tableName) throws IOException {
    // No request is sent. The table is left as it is.
    return;
  }

  /**
   * Does nothing.
   * 
   * @param tableName name of table to enable
   * @throws IOException if a remote or network exception occurs
   */
  public void enableTable(final String tableName) throws IOException {
    enableTable(Bytes.toBytes(tableName));
  }

  /**
   * Does nothing.
   * 
   * @param tableName name of table to enable
   * @throws IOException if a remote or network exception occurs
   */
  public void enableTable(final byte[] tableName) throws IOException {
    // No request is sent. The table is left as it is.
    return;
  }

  /**
   * Every request path starts from "/" or "/token/", so callers append segments with no leading
   * slash. For example, a table "t" with token "abc" becomes "/abc/t/schema".
   */
  private StringBuilder buildBasePath() {
    StringBuilder path = new StringBuilder();
    path.append('/');
    if (accessToken != null) {
      path.append(accessToken);
      path.append('/');
    }
    return path;
  }

  /**
   * Turns an interrupt into an InterruptedIOException with the original cause, so retry loops need
   * only declare IOException.
   */
  private void sleep() throws InterruptedIOException {
    try {
      Thread.sleep(this.sleepTime);
    } catch (InterruptedException e) {
      throw (InterruptedIOException) new InterruptedIOException().initCause(e);
    }
  }

  @Override
  public void close() throws IOException {
    // This shuts down the Client given to the constructor, so nothing else sharing that Client can
    // use it afterwards. A null client is tolerated.
    if (null != this.client) {
      this.client.shutdown();
    }
  }
  
}
