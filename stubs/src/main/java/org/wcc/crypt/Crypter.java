/*
 * Stand-in for the platform's crypto library (not served by any registry): only the members that
 * this project calls.
 */
package org.wcc.crypt;

/**
 * Encrypts and decrypts configuration values.
 */
public interface Crypter {
    String encrypt(String plaintext) throws Exception;

    String decrypt(String ciphertext) throws Exception;
}
