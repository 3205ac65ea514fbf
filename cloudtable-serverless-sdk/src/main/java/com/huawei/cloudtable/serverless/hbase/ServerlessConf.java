package com.huawei.cloudtable.serverless.hbase;

import com.huawei.cloudtable.serverless.authorization.AuthType;
import com.huawei.cloudtable.serverless.client.ServerlessClient;

import java.util.HashMap;
import java.util.Map;

/**
 * The serverless.client.* values that ServerlessConnection copies from its Configuration.
 */
public class ServerlessConf {
    private final Map<String, String> values = new HashMap<>();

    public void setValue(String key, String value) {
        values.put(key, value);
    }

    public String getValue(String key) {
        return values.get(key);
    }

    /**
     * Builds a client for these values: HTTPS unless sslenable is "false", AK/SK unless the auth
     * type is TOKEN.
     */
    public ServerlessClient createClient() {
        String host = getValue("serverless.client.endpoint");
        String projectId = getValue("serverless.client.projectid");
        boolean sslEnabled = !Boolean.FALSE.toString().equalsIgnoreCase(getValue("serverless.client.sslenable"));
        if (AuthType.TOKEN.name().equalsIgnoreCase(getValue("serverless.client.authtype"))) {
            return new ServerlessClient(host, projectId, sslEnabled, getValue("serverless.client.token"));
        }
        return new ServerlessClient(host, projectId, sslEnabled, getValue("serverless.client.accesskeyid"),
            getValue("serverless.client.accesskeysecret"));
    }
}
