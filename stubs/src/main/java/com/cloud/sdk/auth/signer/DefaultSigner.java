/*
 * Stand-in for the cloud SDK's request-signing library (no registry serves it): only the members
 * that this project calls. The serverless service stand-in verifies requests with this same code.
 */
package com.cloud.sdk.auth.signer;

import com.cloud.sdk.Request;
import com.cloud.sdk.auth.credentials.BasicCredentials;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;
import java.util.TimeZone;
import java.util.TreeMap;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * HMAC-SHA256 signer. The signature covers the method, the path, the sorted query parameters, the
 * signed headers (every header of the request, names in lower case) and the hex SHA-256 of the body.
 */
public class DefaultSigner implements Signer {
    public static final String ALGORITHM = "SDK-HMAC-SHA256";
    public static final String DATE_HEADER = "X-Sdk-Date";
    public static final String AUTHORIZATION_HEADER = "Authorization";

    @Override
    public void sign(Request<?> request, BasicCredentials credentials) {
        Map<String, String> headers = request.getHeaders();
        headers.keySet().removeIf(AUTHORIZATION_HEADER::equalsIgnoreCase);
        String date = null;
        for (Map.Entry<String, String> header : headers.entrySet()) {
            if (header.getKey().equalsIgnoreCase(DATE_HEADER)) {
                date = header.getValue();
            }
        }
        if (date == null) {
            SimpleDateFormat format = new SimpleDateFormat("yyyyMMdd'T'HHmmss'Z'");
            format.setTimeZone(TimeZone.getTimeZone("UTC"));
            date = format.format(new Date());
            headers.put(DATE_HEADER, date);
        }
        TreeMap<String, String> signed = new TreeMap<>();
        for (Map.Entry<String, String> header : headers.entrySet()) {
            signed.put(header.getKey().toLowerCase(), header.getValue() == null ? "" : header.getValue().trim());
        }
        String signedHeaders = String.join(";", signed.keySet());

        StringBuilder canonical = new StringBuilder();
        canonical.append(request.getHttpMethod().name()).append('\n');
        String path = request.getEndpoint() == null ? null : request.getEndpoint().getRawPath();
        canonical.append(path == null || path.isEmpty() ? "/" : path).append('\n');
        StringBuilder query = new StringBuilder();
        if (request.getParameters() != null) {
            for (Map.Entry<String, String> p : new TreeMap<>(request.getParameters()).entrySet()) {
                query.append(query.length() == 0 ? "" : "&").append(p.getKey()).append('=').append(p.getValue());
            }
        }
        canonical.append(query).append('\n');
        for (Map.Entry<String, String> header : signed.entrySet()) {
            canonical.append(header.getKey()).append(':').append(header.getValue()).append('\n');
        }
        canonical.append(signedHeaders).append('\n');
        canonical.append(calculateContentHash(request));

        String stringToSign = ALGORITHM + "\n" + date + "\n" + hex(sha256(canonical.toString().getBytes(StandardCharsets.UTF_8)));
        String signature;
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(credentials.getSecretKey().getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
            signature = hex(mac.doFinal(stringToSign.getBytes(StandardCharsets.UTF_8)));
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
        headers.put(AUTHORIZATION_HEADER, ALGORITHM + " Access=" + credentials.getAccessKeyId()
            + ", SignedHeaders=" + signedHeaders + ", Signature=" + signature);
    }

    /**
     * Hex SHA-256 of the request body; the body stays readable afterwards.
     */
    protected String calculateContentHash(Request<?> request) {
        InputStream content = request.getContent();
        byte[] body = new byte[0];
        if (content != null) {
            try {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buffer = new byte[4096];
                int n;
                while ((n = content.read(buffer)) > 0) {
                    out.write(buffer, 0, n);
                }
                body = out.toByteArray();
            } catch (IOException e) {
                throw new IllegalStateException("Unable to read the request content", e);
            }
            request.setContent(new ByteArrayInputStream(body));
        }
        return hex(sha256(body));
    }

    private static byte[] sha256(byte[] data) {
        try {
            return MessageDigest.getInstance("SHA-256").digest(data);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String hex(byte[] data) {
        StringBuilder sb = new StringBuilder();
        for (byte b : data) {
            sb.append(String.format("%02x", b));
        }
        return sb.toString();
    }
}
