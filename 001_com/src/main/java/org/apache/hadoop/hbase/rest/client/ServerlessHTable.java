package org.apache.hadoop.hbase.rest.client;

import org.apache.hadoop.conf.Configuration;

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
}
