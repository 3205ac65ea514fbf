/*
 * Provides an HBase Connection whose tables and admin objects are serverless implementations built
 * around this connection. Construction reads a fixed set of serverless.client keys from the Hadoop
 * Configuration into a ServerlessConf, caching it in a static map keyed by that Configuration so
 * later connections on the same object reuse it. close marks the connection closed and evicts the
 * cache entry; abort records the abort and then closes. Buffered mutators and region locators
 * throw UnsupportedOperationException.
 */
package com.huawei.cloudtable.serverless.hbase;

import com.google.common.base.Preconditions;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.hbase.TableName;
import org.apache.hadoop.hbase.client.Admin;
import org.apache.hadoop.hbase.client.BufferedMutator;
import org.apache.hadoop.hbase.client.BufferedMutatorParams;
import org.apache.hadoop.hbase.client.Connection;
import org.apache.hadoop.hbase.client.RegionLocator;
import org.apache.hadoop.hbase.client.Table;
import org.apache.hadoop.hbase.security.User;

/**
 * ServerlessConnection, an HBase {@link Connection} backed by the serverless client configuration.
 */
public class ServerlessConnection implements Connection {

  /**
   * This map is shared by every connection and holds one ServerlessConf per Configuration key. The
   * entry is built on first use and returned unchanged afterwards, until a connection on it closes.
   */
  private static Map<Configuration, ServerlessConf> globalServerlessConfs
      = new HashMap<>();

  /** Parameter config. */
  private final Configuration hbaseConf;
  /**
   * Kept for the whole life of this connection; it stays usable after close even though the shared
   * map entry has been dropped.
   */
  private ServerlessConf serverlessClientConf;
  /** mark connection is closed or not. */
  private volatile boolean closed = false;
  /** mark connection is aborted or not. */
  private volatile boolean aborted;

  public ServerlessConnection(Configuration conf) throws IOException {
    // Delegates as an unmanaged connection with no pool or user.
    this(conf, false, null, null);
  }

  public ServerlessConnection(Configuration conf, boolean managed,
      ExecutorService pool, User user) {
    // The check runs before any field is set, so a managed request creates no cache entry.
    if (managed) {
      throw new UnsupportedOperationException("Serverless does not support managed connections.");
    }
    this.hbaseConf = conf;
    this.closed = false;
    // The pool and user arguments are not stored; only the configuration is used.
    this.serverlessClientConf = loadConf(conf);
  }

  @Override
  public Configuration getConfiguration() {
    return hbaseConf;
  }

  public ServerlessConf getServerlessConf() {
    return serverlessClientConf;
  }

  @Override
  public Table getTable(TableName tableName) throws IOException {
    Preconditions.checkNotNull(tableName);
    // A null name fails at once with NullPointerException from checkNotNull; otherwise each call
    // builds a new ServerlessTable sharing this connection.
    return new ServerlessTable(this, tableName);
  }

  @Override
  public Admin getAdmin() throws IOException {
    // Each call returns a new admin bound to this connection.
    return new ServerlessAdmin(this);
  }

  @Override
  public Table getTable(TableName tableName, ExecutorService executorService) throws IOException {
    // The executor is ignored; the result is the same as from the one-argument form.
    return getTable(tableName);
  }

  @Override
  public BufferedMutator getBufferedMutator(TableName tableName) throws IOException {
    throw new UnsupportedOperationException("getBufferedMutator");
  }

  @Override
  public BufferedMutator getBufferedMutator(BufferedMutatorParams bufferedMutatorParams)
      throws IOException {
    throw new UnsupportedOperationException("getBufferedMutator");
  }

  @Override
  public RegionLocator getRegionLocator(TableName tableName) throws IOException {
    throw new UnsupportedOperationException("getRegionLocator");
  }

  @Override
  public void close() throws IOException {
    // This sets the flag and drops this configuration's entry. Tables and admins already handed
    // out are not tracked or closed here.
    closed = true;
    // Locked because loadConf may run at the same time in another constructor; after removal the
    // next connection on this Configuration reloads the keys, while other live connections keep
    // their own ServerlessConf reference.
    synchronized (globalServerlessConfs) {
      globalServerlessConfs.remove(hbaseConf);
    }
  }

  public boolean isClosed() {
    return closed;
  }

  @Override
  public void abort(String s, Throwable throwable) {
    // The flag is set before closing so isAborted reports true even if close fails; close declares
    // IOException, which abort cannot throw, so it is wrapped in RuntimeException.
    aborted = true;
    try {
      close();
    } catch (IOException e) {
      throw new RuntimeException("Could not close the connection", e);
    }
  }

  @Override
  public boolean isAborted() {
    return aborted;
  }

  /**
   * load required client configurations.
   * @param conf configurations in helper factory.
   * @return ServerlessConf -- configurations for Serverless Rest Client.
   */
  private ServerlessConf loadConf(Configuration conf) {
    // Lookup and insert happen under one lock, so two constructors on the same Configuration build
    // only one ServerlessConf.
    synchronized (globalServerlessConfs) {
      // The lookup relies on Configuration's own equals and hashCode.
      ServerlessConf existedServerlessConf = globalServerlessConfs.get(conf);
      if (existedServerlessConf == null) {
        existedServerlessConf = new ServerlessConf();
        List<String> serverlessConfKeys = new ArrayList<>();
        serverlessConfKeys.add("serverless.client.projectid");
        serverlessConfKeys.add("serverless.client.endpoint");
        serverlessConfKeys.add("serverless.client.sslenable");
        serverlessConfKeys.add("serverless.client.authtype");
        serverlessConfKeys.add("serverless.client.token");
        serverlessConfKeys.add("serverless.client.accesskeyid");
        serverlessConfKeys.add("serverless.client.accesskeysecret");
        serverlessConfKeys.add("serverless.client.max.connections");
        serverlessConfKeys.add("serverless.client.socket.timeout");
        serverlessConfKeys.add("serverless.client.connection.timeout");
        serverlessConfKeys.add("serverless.client.operation.timeout");
        serverlessConfKeys.add("serverless.client.retries");

        // Only keys with a value are copied, read as strings, so a flag stored with setBoolean
        // arrives as "true" or "false"; keys added to the Configuration later are not seen while
        // this entry stays cached.
        for (String key : serverlessConfKeys) {
          if (conf.get(key) != null) {
            existedServerlessConf.setValue(key, conf.get(key));
          }
        }
        globalServerlessConfs.put(conf, existedServerlessConf);
      }
      return existedServerlessConf;
    }
  }
}
