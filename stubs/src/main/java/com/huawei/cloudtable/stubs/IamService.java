/*
 * Stand-in for IAM (a sign-in service that cannot be had here): a plain HTTP server on loopback that
 * signs tokens with its own RSA key and self-signed certificate, for users and access keys read from
 * its properties file. It is not the real service.
 */
package com.huawei.cloudtable.stubs;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringWriter;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.cert.X509Certificate;
import java.text.SimpleDateFormat;
import java.util.Base64;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.Properties;
import java.util.Set;
import java.util.TimeZone;

import org.apache.commons.io.IOUtils;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSSignedDataGenerator;
import org.bouncycastle.cms.jcajce.JcaSignerInfoGeneratorBuilder;
import org.bouncycastle.openssl.jcajce.JcaPEMWriter;
import org.bouncycastle.operator.ContentSigner;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder;

/**
 * Start: {@code IamService <port> <users.properties>}.
 * <ul>
 * <li>{@code GET /v3/OS-SIMPLE-CERT/certificates}: the signing certificate, PEM.</li>
 * <li>{@code POST /v3/auth/tokens} with {@code {"auth":{"identity":{"password":{"user":{"name","password"}}}}}}:
 * 201, the token in X-Subject-Token and a body that holds only the user's name; a wrong password gives
 * 401.</li>
 * <li>{@code GET /v3/OS-CREDENTIAL/credentials/{ak}} with a token of this service in X-Auth-Token
 * (and X-Security-Token for a temporary key, X-Project-Name optional): the key's secret, user and
 * project; an unknown key 404, a wrong security token or service token 401, another project 404.</li>
 * </ul>
 * The properties file: {@code user.<name>.password}, {@code .id}, {@code .project.id},
 * {@code .project.name}, {@code .domain.id}, {@code .domain.name}, {@code .roles} (comma-separated),
 * optional {@code .lifetime} (seconds, default 3600); {@code ak.<key>.secret}, {@code ak.<key>.user},
 * optional {@code ak.<key>.securitytoken} for a temporary key.
 */
public class IamService {
    private final Properties users;
    private final HttpServer server;
    private final KeyPair keyPair;
    private final X509Certificate certificate;
    private final Set<String> issued = Collections.synchronizedSet(new HashSet<String>());

    public IamService(int port, Properties users) throws Exception {
        this.users = users;
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        keyPair = generator.generateKeyPair();
        ContentSigner signer = new JcaContentSignerBuilder("SHA256withRSA").build(keyPair.getPrivate());
        X500Name name = new X500Name("CN=IAM stand-in");
        Date now = new Date();
        certificate = new JcaX509CertificateConverter().getCertificate(new JcaX509v3CertificateBuilder(name,
            BigInteger.valueOf(now.getTime()), new Date(now.getTime() - 60000L),
            new Date(now.getTime() + 365L * 24 * 3600 * 1000), name, keyPair.getPublic()).build(signer));
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    public static void main(String[] args) throws Exception {
        if (args.length != 2) {
            System.err.println("usage: IamService <port> <users.properties>");
            System.exit(2);
        }
        Properties users = new Properties();
        try (InputStream in = new FileInputStream(args[1])) {
            users.load(in);
        }
        IamService service = new IamService(Integer.parseInt(args[0]), users);
        System.out.println("IAM stand-in on http://127.0.0.1:" + service.getPort());
    }

    /** The token a user's password gets, or null when the user or password is wrong. */
    public String issueToken(String user, String password) throws Exception {
        String prefix = "user." + user + ".";
        if (password == null || !password.equals(users.getProperty(prefix + "password"))) {
            return null;
        }
        long lifetime = Long.parseLong(users.getProperty(prefix + "lifetime", "3600"));
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'000Z'");
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        JsonObject token = new JsonObject();
        token.addProperty("expires_at", format.format(new Date(System.currentTimeMillis() + lifetime * 1000)));
        token.addProperty("issued_at", format.format(new Date()));
        token.add("project", idAndName(prefix + "project."));
        JsonObject userJson = new JsonObject();
        userJson.addProperty("id", users.getProperty(prefix + "id"));
        userJson.addProperty("name", user);
        userJson.add("domain", idAndName(prefix + "domain."));
        token.add("user", userJson);
        JsonArray roles = new JsonArray();
        for (String role : users.getProperty(prefix + "roles", "").split(",")) {
            if (!role.trim().isEmpty()) {
                JsonObject roleJson = new JsonObject();
                roleJson.addProperty("name", role.trim());
                roles.add(roleJson);
            }
        }
        token.add("roles", roles);
        JsonObject body = new JsonObject();
        body.add("token", token);

        CMSSignedDataGenerator generator = new CMSSignedDataGenerator();
        generator.addSignerInfoGenerator(new JcaSignerInfoGeneratorBuilder(new JcaDigestCalculatorProviderBuilder().build())
            .build(new JcaContentSignerBuilder("SHA256withRSA").build(keyPair.getPrivate()), certificate));
        byte[] signed = generator.generate(new CMSProcessableByteArray(body.toString().getBytes(StandardCharsets.UTF_8)),
            true).getEncoded();
        String encoded = Base64.getEncoder().encodeToString(signed).replace('/', '-');
        issued.add(encoded);
        return encoded;
    }

    private JsonObject idAndName(String prefix) {
        JsonObject json = new JsonObject();
        json.addProperty("id", users.getProperty(prefix + "id"));
        json.addProperty("name", users.getProperty(prefix + "name"));
        return json;
    }

    private void handle(HttpExchange exchange) throws IOException {
        int code = 404;
        String answer = "{\"error\":\"not found\"}";
        try {
            String path = exchange.getRequestURI().getPath();
            String method = exchange.getRequestMethod();
            if (method.equals("GET") && path.equals("/v3/OS-SIMPLE-CERT/certificates")) {
                StringWriter pem = new StringWriter();
                try (JcaPEMWriter writer = new JcaPEMWriter(pem)) {
                    writer.writeObject(certificate);
                }
                code = 200;
                answer = pem.toString();
            } else if (method.equals("POST") && path.equals("/v3/auth/tokens")) {
                JsonObject user = new JsonParser().parse(IOUtils.toString(exchange.getRequestBody(), "UTF-8")).getAsJsonObject()
                    .getAsJsonObject("auth").getAsJsonObject("identity").getAsJsonObject("password")
                    .getAsJsonObject("user");
                String name = user.get("name").getAsString();
                String token = issueToken(name, user.has("password") ? user.get("password").getAsString() : null);
                if (token == null) {
                    code = 401;
                    answer = "{\"error\":\"wrong user name or password\"}";
                } else {
                    code = 201;
                    exchange.getResponseHeaders().set("X-Subject-Token", token);
                    // The body names only the user, whereas a Keystone-style IAM puts the whole
                    // token (expiry, project, user and roles) in the body of the 201; here those
                    // fields exist only inside the signed token in X-Subject-Token.
                    answer = "{\"token\":{\"user\":{\"name\":\"" + name + "\"}}}";
                }
            } else if (method.equals("GET") && path.startsWith("/v3/OS-CREDENTIAL/credentials/")) {
                String ak = URLDecoder.decode(path.substring("/v3/OS-CREDENTIAL/credentials/".length()), "UTF-8");
                String user = users.getProperty("ak." + ak + ".user");
                String securityToken = users.getProperty("ak." + ak + ".securitytoken");
                String projectName = exchange.getRequestHeaders().getFirst("X-Project-Name");
                // A token stays accepted here for the life of the process, even past its
                // expires_at, whereas the real service refuses expired tokens.
                if (!issued.contains(exchange.getRequestHeaders().getFirst("X-Auth-Token"))) {
                    code = 401;
                    answer = "{\"error\":\"service token refused\"}";
                } else if (user == null || (projectName != null
                    && !projectName.equals(users.getProperty("user." + user + ".project.name")))) {
                    answer = "{\"error\":\"access key not found\"}";
                } else if (securityToken != null
                    && !securityToken.equals(exchange.getRequestHeaders().getFirst("X-Security-Token"))) {
                    code = 401;
                    answer = "{\"error\":\"security token refused\"}";
                } else {
                    JsonObject credential = new JsonObject();
                    credential.addProperty("access", ak);
                    credential.addProperty("secret", users.getProperty("ak." + ak + ".secret"));
                    credential.addProperty("user_id", users.getProperty("user." + user + ".id"));
                    credential.addProperty("user_name", user);
                    credential.addProperty("project_id", users.getProperty("user." + user + ".project.id"));
                    JsonObject body = new JsonObject();
                    body.add("credential", credential);
                    code = 200;
                    answer = body.toString();
                }
            }
        } catch (Exception e) {
            code = 400;
            answer = "{\"error\":\"" + e + "\"}";
        }
        byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", answer.startsWith("{") ? "application/json" : "text/plain");
        exchange.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
