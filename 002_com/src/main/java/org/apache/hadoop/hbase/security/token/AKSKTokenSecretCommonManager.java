package org.apache.hadoop.hbase.security.token;

import java.io.IOException;
import java.util.Properties;

/**
 * Checks that the server settings AK/SK validation asks IAM with are there.
 */
public class AKSKTokenSecretCommonManager {
    public AKSKTokenSecretCommonManager(Properties properties) throws IOException {
        if (properties == null) {
            throw new IOException("No server configuration for AK/SK validation.");
        }
    }
}
