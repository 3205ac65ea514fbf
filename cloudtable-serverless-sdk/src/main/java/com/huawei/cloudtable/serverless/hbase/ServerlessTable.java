package com.huawei.cloudtable.serverless.hbase;

import org.apache.hadoop.hbase.TableName;
import org.apache.hadoop.hbase.rest.client.ServerlessHTable;

/**
 * The Table that ServerlessConnection.getTable returns: a ServerlessHTable over a client of its own,
 * which close() shuts down.
 */
public class ServerlessTable extends ServerlessHTable {
    public ServerlessTable(ServerlessConnection connection, TableName tableName) {
        super(connection.getServerlessConf().createClient(), connection.getConfiguration(),
            tableName.getNameAsString());
    }
}
