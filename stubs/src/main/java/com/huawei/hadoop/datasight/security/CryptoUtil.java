/*
 * Stand-in for the platform's Hadoop crypto helper (not served by any registry): decrypt hands on
 * to the AES/CBC Crypter of org.wcc.crypt.
 */
package com.huawei.hadoop.datasight.security;

import java.io.IOException;

import org.apache.hadoop.conf.Configuration;
import org.wcc.crypt.CrypterFactory;

public class CryptoUtil {
    /**
     * Decrypts a configuration value. The key folder is the configuration's
     * beetle.application.home.path when it has one, else the system property of that name.
     */
    public static String decrypt(String ciphertext, String keyName, Configuration conf) throws IOException {
        String home = conf == null ? null : conf.get(CrypterFactory.HOME_PROPERTY);
        if (home != null) {
            System.setProperty(CrypterFactory.HOME_PROPERTY, home);
        }
        try {
            return CrypterFactory.getCrypter("AES_CBC").decrypt(ciphertext);
        } catch (Exception e) {
            throw new IOException("Unable to decrypt the value.", e);
        }
    }
}
