/*
 * Stand-in for HBase server internals that no registry serves: per-user authentication tokens kept
 * in memory.
 */
package org.apache.hadoop.hbase.security;

import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.hbase.security.token.AuthenticationTokenIdentifier;
import org.apache.hadoop.io.Text;
import org.apache.hadoop.security.token.Token;

public class UserProviderExtend {
    private static final Map<String, Token<AuthenticationTokenIdentifier>> TOKENS = new ConcurrentHashMap<>();

    /**
     * The token kept for a user, or null.
     */
    public static Token<AuthenticationTokenIdentifier> getToken(String user) {
        return user == null ? null : TOKENS.get(user);
    }

    /**
     * A token for a user who signed in with an access key and its secret.
     */
    public static Token<AuthenticationTokenIdentifier> getAkskToken(String user, String accessKey, String secret,
        Configuration conf) {
        AuthenticationTokenIdentifier identifier = new AuthenticationTokenIdentifier(user);
        return new Token<>(identifier.getBytes(), (accessKey + ":" + secret).getBytes(StandardCharsets.UTF_8),
            identifier.getKind(), new Text(conf.get("hbase.cluster.id", "rest")));
    }

    public static void putToken(String user, Token<AuthenticationTokenIdentifier> token) {
        TOKENS.put(user, token);
    }
}
