/*
 * Builds a PreParameters object from a properties file on the class path. It checks each required
 * key in turn and fails with IllegalArgumentException at the first one that is null or empty. The
 * namespace and table values are joined into a standard name through TableNameUtils. The
 * authentication type then decides whether an AK/SK pair or a token must also be present.
 */
package com.huawei.cloudtable.serverless.common.util;

import com.google.common.base.Preconditions;
import com.huawei.cloudtable.serverless.authorization.AuthType;
import com.huawei.cloudtable.serverless.common.PreParameters;
import com.huawei.cloudtable.serverless.hbase.example.ServerlessDdlExample;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

import org.apache.commons.lang.StringUtils;

public class PreParametersUtils {

    public static PreParameters prepare(String configFile) throws IOException {
        final PreParameters parameters = new PreParameters();
        final Properties properties = new Properties();
        // The class loader resolves the file, so configFile is a class-path resource name, not a
        // file-system path; the stream is closed once loading ends.
        try (InputStream in = ServerlessDdlExample.class.getClassLoader().getResourceAsStream(configFile)) {
            properties.load(in);
        }

        final String tableName = properties.getProperty("table");
        Preconditions.checkArgument(StringUtils.isNotEmpty(tableName), "table name should not be empty!");
        parameters.setTableName(tableName);

        final String namespaceName = properties.getProperty("namespace");
        Preconditions.checkArgument(StringUtils.isNotEmpty(namespaceName), "namespace name should not be empty!");
        parameters.setNamespaceName(namespaceName);

        // For example, namespace "default" with table "t1" gives "t1", while namespace "ns1" gives
        // "ns1:t1"; a table value that already contains a colon is kept as it is.
        final String standardName = TableNameUtils.generateStandardName(namespaceName, tableName);
        parameters.setStandardName(standardName);

        final String host = properties.getProperty("host");
        Preconditions.checkArgument(StringUtils.isNotEmpty(host), "host should not be empty!");
        parameters.setHost(host);

        final String projectId = properties.getProperty("projectid");
        Preconditions.checkArgument(StringUtils.isNotEmpty(projectId), "projectId should not be empty!");
        parameters.setProjectId(projectId);

        // A missing key counts as true, but any present value other than "true" in any letter
        // case, such as "yes", turns HTTPS off.
        final boolean isHttps = Boolean.valueOf(properties.getProperty("https", Boolean.TRUE.toString()));
        parameters.setHttps(isHttps);

        final String authType = properties.getProperty("authType", AuthType.AKSK.name());
        // Matching ignores case, and every other value, including an unknown one, falls into the
        // token branch.
        if (authType.equalsIgnoreCase(AuthType.AKSK.name())) {
            parameters.setAuthType(AuthType.AKSK.name());
            final String ak = properties.getProperty("ak");
            Preconditions.checkArgument(StringUtils.isNotEmpty(ak), "ak should not be empty!");
            parameters.setAk(ak);
            final String sk = properties.getProperty("sk");
            Preconditions.checkArgument(StringUtils.isNotEmpty(sk), "sk should not be empty!");
            parameters.setSk(sk);
        } else {
            parameters.setAuthType(AuthType.TOKEN.name());
            final String token = properties.getProperty("token");
            Preconditions.checkArgument(StringUtils.isNotEmpty(token), "token should not be empty!");
            parameters.setToken(token);
        }
        return parameters;
    }
}
