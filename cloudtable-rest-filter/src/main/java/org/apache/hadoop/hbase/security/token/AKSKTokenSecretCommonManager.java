package org.apache.hadoop.hbase.security.token;

import java.io.IOException;
import java.util.Properties;

/**
 * Made from the server settings that AK/SK validation asks IAM with; getDecryptServerConfig has
 * already refused missing ones.
 */
public class AKSKTokenSecretCommonManager {
  public AKSKTokenSecretCommonManager(Properties properties) throws IOException {
  }
}
