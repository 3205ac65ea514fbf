package org.apache.hadoop.hbase.security.common;

import java.util.Properties;

import org.apache.commons.lang.StringUtils;

/**
 * Reads the IAM authentication settings from Properties, with the rules Configuration applies.
 */
public class IAMAuthCommonUtils {
  private static volatile Properties decryptedProperties;

  public static String getTrimmed(Properties properties, String key) {
    String value = properties == null ? null : properties.getProperty(key);
    return value == null ? null : value.trim();
  }

  /**
   * A null or empty value gives the default; otherwise only "true", ignoring case, yields true.
   */
  public static Boolean getBoolean(Properties properties, String key, Boolean defaultValue) {
    String value = getTrimmed(properties, key);
    return StringUtils.isEmpty(value) ? defaultValue : Boolean.valueOf(value);
  }

  /**
   * The trimmed value; a missing or empty one is refused.
   */
  public static String getNonEmptyConfig(Properties properties, String key) {
    String value = getTrimmed(properties, key);
    if (isEmpty(value)) {
      throw new IllegalArgumentException(key + " can not be empty!");
    }
    return value;
  }

  public static boolean isEmpty(String value) {
    return StringUtils.isEmpty(value);
  }

  /**
   * Keeps the server settings with their passwords decrypted, for the calls to IAM.
   */
  public static void setDecryptedProperties(Properties properties) {
    decryptedProperties = properties;
  }
}
