package org.apache.hadoop.hbase.rest.client;

import java.io.IOException;
import java.util.List;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.hbase.client.Get;
import org.apache.hadoop.hbase.client.Result;

/**
 * A RemoteHTable whose requests go through a ServerlessClient.
 */
public class ServerlessHTable extends RemoteHTable {
  public ServerlessHTable(Client client, String name) {
    super(client, name);
  }

  public ServerlessHTable(Client client, Configuration conf, String name) {
    super(client, conf, name);
  }

  /**
   * One Result per Get, in the order of the list, as Table promises: a row that is not found gives
   * an empty Result in its place, and each Get keeps its columns, time range and versions.
   */
  @Override
  public Result[] get(List<Get> gets) throws IOException {
    Result[] results = new Result[gets.size()];
    for (int i = 0; i < results.length; i++) {
      results[i] = get(gets.get(i));
    }
    return results;
  }
}
