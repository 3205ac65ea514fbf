/*
 * Stand-in for the platform's crypto library (not served by any registry): one AES/CBC Crypter on
 * the JDK's crypto. Its 128-bit key is the file aes.key (Base64) in the folder that the
 * beetle.application.home.path system property names; encrypt makes the key when there is none.
 */
package org.wcc.crypt;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class CrypterFactory {
    public static final String HOME_PROPERTY = "beetle.application.home.path";
    public static final String KEY_FILE = "aes.key";

    /**
     * The Crypter for an algorithm name; only "AES_CBC" is known.
     */
    public static Crypter getCrypter(String algorithm) {
        if (!"AES_CBC".equals(algorithm)) {
            throw new IllegalArgumentException("Unsupported algorithm: " + algorithm);
        }
        return new AesCbcCrypter();
    }

    /** Ciphertext: Base64 of a random 16-byte IV followed by the AES/CBC/PKCS5 output. */
    private static final class AesCbcCrypter implements Crypter {
        @Override
        public String encrypt(String plaintext) throws Exception {
            byte[] iv = new byte[16];
            new SecureRandom().nextBytes(iv);
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            cipher.init(Cipher.ENCRYPT_MODE, key(true), new IvParameterSpec(iv));
            byte[] encrypted = cipher.doFinal(plaintext.getBytes(StandardCharsets.UTF_8));
            byte[] out = Arrays.copyOf(iv, iv.length + encrypted.length);
            System.arraycopy(encrypted, 0, out, iv.length, encrypted.length);
            return Base64.getEncoder().encodeToString(out);
        }

        @Override
        public String decrypt(String ciphertext) throws Exception {
            byte[] data = Base64.getDecoder().decode(ciphertext);
            if (data.length <= 16) {
                throw new IllegalArgumentException("Not a ciphertext.");
            }
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            cipher.init(Cipher.DECRYPT_MODE, key(false), new IvParameterSpec(data, 0, 16));
            return new String(cipher.doFinal(data, 16, data.length - 16), StandardCharsets.UTF_8);
        }

        private static SecretKeySpec key(boolean create) throws IOException {
            String home = System.getProperty(HOME_PROPERTY);
            if (home == null) {
                throw new IOException(HOME_PROPERTY + " is not set.");
            }
            File file = new File(home, KEY_FILE);
            if (!file.exists() && create) {
                byte[] key = new byte[16];
                new SecureRandom().nextBytes(key);
                file.getParentFile().mkdirs();
                Files.write(file.toPath(), Base64.getEncoder().encode(key));
            }
            byte[] key = Base64.getDecoder().decode(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8).trim());
            return new SecretKeySpec(key, "AES");
        }
    }
}
