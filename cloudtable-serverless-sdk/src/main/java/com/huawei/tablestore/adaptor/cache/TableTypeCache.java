package com.huawei.tablestore.adaptor.cache;

import com.alicloud.openservices.tablestore.ClientException;
import com.alicloud.openservices.tablestore.model.DescribeTableRequest;
import com.alicloud.openservices.tablestore.model.DescribeTableResponse;
import com.alicloud.openservices.tablestore.model.PrimaryKeySchema;
import com.google.common.base.Preconditions;
import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;
import com.huawei.tablestore.adaptor.SyncClient;

import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang.StringUtils;
import org.apache.hadoop.conf.Configuration;

/**
 * The Cache for the table primary schema
 */
public class TableTypeCache {
  /**
   * This is 21600 seconds. It is used when primarykeycache.expire.sec is not set.
   */
  private static final int DEFAULT_EXPIRE_TIME_SEC = 60 * 60 * 6; // 6 hrs

  private static final String EXPIRED_TIME_SEC_KEY = "primarykeycache.expire.sec";

  private final LoadingCache<String, PrimaryKeySchema[]> cache;

  private final SyncClient client;

  /**
   * The constructor of the TableTypeCache
   *
   * @param client client for TableStore
   * @param conf   Configuration parameters
   */
  public TableTypeCache(final SyncClient client, final Configuration conf) {
    this.client = client;
    CacheLoader<String, PrimaryKeySchema[]> cacheLoader = new CacheLoader<String, PrimaryKeySchema[]>() {
      @Override
      public PrimaryKeySchema[] load(String tableName) {
        DescribeTableRequest request = new DescribeTableRequest(tableName);
        DescribeTableResponse response = client.describeTable(request);
        List<PrimaryKeySchema> primaryKeySchemas = response.getTableMeta().getPrimaryKeyList();
        return primaryKeySchemas.toArray(new PrimaryKeySchema[0]);

      }
    };

    // Entries expire after the set number of seconds with no read or write. Each get resets the
    // timer, so a table that is read often keeps its cached schema until put replaces it.
    this.cache = CacheBuilder.newBuilder()
            .expireAfterAccess(conf.getInt(EXPIRED_TIME_SEC_KEY, DEFAULT_EXPIRE_TIME_SEC), TimeUnit.SECONDS)
            .build(cacheLoader);
  }

  /**
   * Getting a array of the {@link PrimaryKeySchema}
   *
   * @param tableName table name
   * @return a array of the {@link PrimaryKeySchema}
   */
  public PrimaryKeySchema[] get(String tableName) {
    // Rejects a null or empty name with IllegalArgumentException before the cache or service is
    // reached.
    Preconditions.checkArgument(!StringUtils.isEmpty(tableName));

    try {
      // A checked failure while loading arrives as ExecutionException and is rethrown as
      // ClientException. An unchecked one comes out of get wrapped in Guava's
      // UncheckedExecutionException.
      return this.cache.get(tableName);
    } catch (ExecutionException e) {
      e.printStackTrace();
      throw new ClientException(e);
    }
  }

  /**
   * Putting a array of the {@link PrimaryKeySchema} in to cache
   *
   * @param tableName  table name
   * @param keySchemas array of {@link PrimaryKeySchema}
   */
  public void put(String tableName, PrimaryKeySchema[] keySchemas) {

    Preconditions.checkArgument(!StringUtils.isEmpty(tableName), "tableName should not be empty!");
    Preconditions.checkNotNull(keySchemas, "dataType should not be empty!");

    // Replaces any cached value for the name without calling describeTable, and restarts its
    // expiry.
    cache.put(tableName, keySchemas);
  }
}
