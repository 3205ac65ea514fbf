package org.apache.hadoop.hbase.security.token.web;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.codec.binary.Base64;

/**
 * The password an AK/SK caller sends as its token: an HMAC-SHA256, keyed with the secret key, over
 * the access key and the user name. The server recomputes it with the secret from IAM.
 */
public class AKSKWebTokenCommonUtil {
  public static String createPassword(String accessKey, String secretKey, String userName) {
    try {
      Mac mac = Mac.getInstance("HmacSHA256");
      mac.init(new SecretKeySpec(secretKey.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
      byte[] digest = mac.doFinal((accessKey + ":" + userName).getBytes(StandardCharsets.UTF_8));
      return Base64.encodeBase64URLSafeString(digest);
    } catch (GeneralSecurityException e) {
      throw new IllegalStateException(e);
    }
  }
}
