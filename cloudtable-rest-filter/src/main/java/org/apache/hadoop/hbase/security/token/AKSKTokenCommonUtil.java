/*
 * Fetches an access key's secret and project from IAM for AK/SK validation.
 * retrieveSecretKeyAndProjectFromIAM walks the comma-separated endpoints and hands each one to
 * retrieve. retrieve makes two HTTP calls in order: a password sign-in that yields a service token
 * in X-Subject-Token, then a credential lookup authorised by that token. A network failure moves
 * on to the next endpoint, while a refusal by IAM ends the search with null.
 */
package org.apache.hadoop.hbase.security.token;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Properties;

import org.apache.commons.io.IOUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.hadoop.hbase.security.common.IAMAuthCommonUtils;

/**
 * Asks IAM for the secret key and project of an access key. The service signs in to IAM with
 * cloudtable.iam.username and cloudtable.iam.service.password, then looks the access key up with
 * that token, passing the request's security token and project name when they are set.
 */
public class AKSKTokenCommonUtil {
  private static final Log LOG = LogFactory.getLog(AKSKTokenCommonUtil.class);
  private static final String TOKENS_PATH = "/v3/auth/tokens";
  /**
   * Ends with a slash so that the encoded access key is appended as the last path segment.
   */
  private static final String CREDENTIALS_PATH = "/v3/OS-CREDENTIAL/credentials/";

  /**
   * Tries the endpoints of cloudtable.rest.iam.endpoint in order. Returns null when IAM refuses
   * the lookup; throws an IOException, with the network failure as its cause, when no endpoint
   * answers.
   */
  public static AkSkInfo retrieveSecretKeyAndProjectFromIAM(Properties properties, AKSKRequestInfo info)
    throws IOException {
    String endpoints = IAMAuthCommonUtils.getNonEmptyConfig(properties, "cloudtable.rest.iam.endpoint");
    IOException failure = null;
    // With a dead endpoint first and a live one second, the first throws a ConnectException that
    // is logged and kept, and the second's answer is returned; only the last failure becomes the
    // cause of the final IOException.
    for (String endpoint : endpoints.split(",")) {
      try {
        // A null from retrieve is returned at once, so a refusal is not retried on the next
        // endpoint; a missing setting throws IllegalArgumentException, which this loop does not
        // catch.
        return retrieve(endpoint.trim(), properties, info);
      } catch (IOException e) {
        LOG.warn("IAM endpoint " + endpoint + " failed: " + e);
        failure = e;
      }
    }
    throw new IOException("No IAM endpoint answered.", failure);
  }

  private static AkSkInfo retrieve(String endpoint, Properties properties, AKSKRequestInfo info)
    throws IOException {
    JsonObject user = new JsonObject();
    user.addProperty("name", IAMAuthCommonUtils.getNonEmptyConfig(properties, "cloudtable.iam.username"));
    user.addProperty("password", IAMAuthCommonUtils.getNonEmptyConfig(properties, "cloudtable.iam.service.password"));
    // The user object is serialised by Gson, so quotes or backslashes in the name or password are
    // escaped inside the JSON body.
    String body = "{\"auth\":{\"identity\":{\"methods\":[\"password\"],\"password\":{\"user\":" + user + "}}}}";
    HttpURLConnection signIn = (HttpURLConnection) new URL(endpoint + TOKENS_PATH).openConnection();
    signIn.setRequestMethod("POST");
    signIn.setRequestProperty("Content-Type", "application/json");
    signIn.setDoOutput(true);
    try (OutputStream out = signIn.getOutputStream()) {
      out.write(body.getBytes(StandardCharsets.UTF_8));
    }
    // Reading the header sends the request; the sign-in counts only when the status is 201 and the
    // token header is present.
    String serviceToken = signIn.getHeaderField("X-Subject-Token");
    if (signIn.getResponseCode() != 201 || serviceToken == null) {
      LOG.error("IAM refused the service sign-in: " + signIn.getResponseCode());
      return null;
    }

    // The access key is URL-encoded so that characters such as a slash stay inside one path
    // segment.
    URL url = new URL(endpoint + CREDENTIALS_PATH
      + URLEncoder.encode(info.getAccessKey(), StandardCharsets.UTF_8.name()));
    HttpURLConnection lookup = (HttpURLConnection) url.openConnection();
    lookup.setRequestProperty("X-Auth-Token", serviceToken);
    lookup.setRequestProperty("Accept", "application/json");
    // Each of these two headers is sent only when it is set, so plain long-term keys make a lookup
    // with neither of them.
    if (info.getSecurityToken() != null) {
      lookup.setRequestProperty("X-Security-Token", info.getSecurityToken());
    }
    if (info.getProjectName() != null) {
      lookup.setRequestProperty("X-Project-Name", info.getProjectName());
    }
    if (lookup.getResponseCode() != 200) {
      LOG.error("IAM refused the lookup of " + info.getAccessKey() + ": " + lookup.getResponseCode());
      return null;
    }
    // Expects a credential object in the body and reads only its secret and project_id strings
    // from it.
    JsonObject credential = new JsonParser().parse(IOUtils.toString(lookup.getInputStream(), "UTF-8")).getAsJsonObject()
      .getAsJsonObject("credential");
    return new AkSkInfo(credential.get("secret").getAsString(),
      new AkSkInfo.IAMUserInfo(credential.get("project_id").getAsString()));
  }
}
