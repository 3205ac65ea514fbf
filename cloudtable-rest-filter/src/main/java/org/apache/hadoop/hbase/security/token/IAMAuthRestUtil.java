/*
 * Builds IAM service properties for the REST layer, either from an HBase Configuration or from a
 * Properties object. When cloudtable.iam.service.password.encrypted is true, it decrypts the
 * service password, and on the Configuration path also the secret key. The Configuration path
 * decrypts through CryptoUtil and the Properties path through FMHadoopCryptAdapter. Both write the
 * plaintext back into the same Properties object and pass it to
 * IAMAuthCommonUtils.setDecryptedProperties before returning it.
 */
package org.apache.hadoop.hbase.security.token;

import com.huawei.cloudtable.security.FMHadoopCryptAdapter;
import com.huawei.hadoop.datasight.security.CryptoUtil;

import java.io.IOException;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.hbase.HBaseConfiguration;
import org.apache.hadoop.hbase.security.common.IAMAuthCommonUtils;

public class IAMAuthRestUtil {
  public static final Log LOG = LogFactory.getLog(IAMAuthRestUtil.class);

  public static Properties getDecryptServerConfig(){
    // Uses a fresh configuration loaded from the HBase resources on the classpath.
    return getDecryptServerConfig(HBaseConfiguration.create());
  }

  public static Properties getDecryptServerConfig(Configuration conf){
    // Gets null for a null or empty conf, and that null is passed as is to the lookups below.
    Properties properties = configurationToProperties(conf);
    boolean encryptedPwd =
        IAMAuthCommonUtils.getBoolean(properties, "cloudtable.iam.service.password.encrypted", false);
    String servicePwd =
        IAMAuthCommonUtils.getNonEmptyConfig(properties, "cloudtable.iam.service.password");
    String secretKey =
        IAMAuthCommonUtils.getNonEmptyConfig(properties, "cloudtable.iam.secretkey");
    // A failed decrypt returns null. Any result that IAMAuthCommonUtils.isEmpty flags aborts with
    // IllegalArgumentException before the properties are published.
    if (encryptedPwd) {
      servicePwd = getDecryptPassword(servicePwd, conf);
      if (IAMAuthCommonUtils.isEmpty(servicePwd)) {
        throw new IllegalArgumentException("decrypt servicePassword faild.");
      }
      properties.setProperty("cloudtable.iam.service.password", servicePwd);

      secretKey = getDecryptPassword(secretKey, conf);
      if (IAMAuthCommonUtils.isEmpty(secretKey)) {
        throw new IllegalArgumentException("decrypt secretKey faild.");
      }
      properties.setProperty("cloudtable.iam.secretkey", secretKey);
      LOG.info("set decrypt value success");
    }
    IAMAuthCommonUtils.setDecryptedProperties(properties);
    return properties;
  }

  /**
   * Unlike the Configuration overload, this one decrypts only the service password and leaves the
   * secret key as read. A null argument is rejected up front.
   */
  public static Properties getDecryptServerConfig(Properties properties){
    if(null == properties){
      LOG.error("read properties file faild.");
      throw new IllegalArgumentException("read properties file faild.");
    }

    boolean encryptedPwd =
        IAMAuthCommonUtils.getBoolean(properties, "cloudtable.iam.service.password.encrypted", false);
    String servicePwd =
        IAMAuthCommonUtils.getNonEmptyConfig(properties, "cloudtable.iam.service.password");
    if (encryptedPwd) {
      // Building the adapter here also sets the application home system property from these same
      // properties.
      servicePwd = IAMAuthRestUtil.getDecryptPassword(servicePwd, properties);
      if (IAMAuthCommonUtils.isEmpty(servicePwd)) {
        throw new IllegalArgumentException("decrypt servicePassword faild.");
      }
      properties.setProperty("cloudtable.iam.service.password", servicePwd);

      LOG.info("set decrypt value success");
    }

    IAMAuthCommonUtils.setDecryptedProperties(properties);
    return properties;
  }

  public static String getDecryptPassword(String pwd, Configuration conf) {
    String decryptPwd = null;
    try {
      // Passes null as the second argument. An IOException is logged and turned into a null
      // return, so callers check for emptiness instead of catching.
      decryptPwd = CryptoUtil.decrypt(pwd, null, conf);
    } catch (IOException e) {
      LOG.error("decrypt pwd faild.", e);
      return null;
    }
    LOG.info("decrypt pwd sucess.");
    return decryptPwd;
  }

  public static String getDecryptPassword(String pwd, Properties properties) {
    String decryptPwd = null;
    try {
      decryptPwd = new FMHadoopCryptAdapter(properties).decrypt(pwd);
      LOG.info("decrypt pwd sucess.");
    } catch (Exception e) {
      LOG.error("decrypt pwd faild.", e);
    }finally {
      // Returning from finally hands back decryptPwd on every path, so any failure yields null.
      return decryptPwd;
    }
  }

  public static Properties configurationToProperties(Configuration conf){
    Properties properties = null;
    // Both null and zero-size input give null rather than an empty Properties.
    if(null == conf || conf.size() == 0){
      LOG.error("configurations is empyt.");
      return properties;
    }
    properties = new Properties();
    Iterator<Map.Entry<String, String>> iter = conf.iterator();
    // Copies each configuration entry into the Properties as a key and value pair of strings.
    while (iter.hasNext()){
      Map.Entry<String, String> entry = iter.next();
      properties.setProperty(entry.getKey(), entry.getValue());
    }
    return properties;
  }

  public static Properties configurationToProperties(Map<String,String> map){
    Properties properties = null;
    // Follows the same null-for-empty rule as the Configuration overload. A null key or value in
    // the map makes setProperty throw NullPointerException.
    if(null == map || map.size() == 0){
      LOG.error("configurations is empyt.");
      return properties;
    }
    properties = new Properties();
    for(Map.Entry<String, String> entry:map.entrySet()){
      properties.setProperty(entry.getKey(), entry.getValue());
    }
    return properties;
  }
}
