/*
 * Wraps a Crypter looked up by the name "AES_CBC" to encrypt and decrypt strings. Constructing an
 * adapter calls setConf, which sets the application home path as a JVM system property before any
 * crypt call. The path comes from the given properties, or from the default when the key or the
 * properties are absent.
 */
package com.huawei.cloudtable.security;

import java.util.Properties;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.wcc.crypt.Crypter;
import org.wcc.crypt.CrypterFactory;

public class FMHadoopCryptAdapter {

  private static final Log LOG = LogFactory.getLog(FMHadoopCryptAdapter.class);

  static final String PROPERTY_NAME = "beetle.application.home.path";
  static final String DEFAULT_APPLICATION_PATH = "/home/Ruby/bin/config/";
  private Properties conf = null;


  public FMHadoopCryptAdapter(Properties conf) {
    setConf(conf);
  }

  public String encrypt(String plaintext) throws Exception {
    // A new Crypter is looked up on every call; none is kept on the instance.
    Crypter crypter = CrypterFactory.getCrypter("AES_CBC");
    return crypter.encrypt(plaintext);
  }

  public String decrypt(String ciphertext) throws Exception {
    // Logs the home path that setConf last set, which helps trace where decryption runs.
    LOG.info(PROPERTY_NAME + " is " + System.getProperty(PROPERTY_NAME));
    Crypter crypter = CrypterFactory.getCrypter("AES_CBC");

    return crypter.decrypt(ciphertext);
  }

  public void setConf(Properties conf) {
    this.conf = conf;
    if (conf != null){
      // System properties are JVM-wide, so the adapter most recently constructed or reconfigured
      // sets the path for every other instance as well.
      System.setProperty(PROPERTY_NAME, this.conf.getProperty(PROPERTY_NAME, DEFAULT_APPLICATION_PATH));
    } else {
      System.setProperty(PROPERTY_NAME, DEFAULT_APPLICATION_PATH);
    }
  }

  public Properties getConf(){
    return conf;
  }

}
