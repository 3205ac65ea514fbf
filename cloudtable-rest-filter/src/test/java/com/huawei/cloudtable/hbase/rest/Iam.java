package com.huawei.cloudtable.hbase.rest;

import com.huawei.cloudtable.hbase.rest.filter.token.consts.CloudTableConfig;
import com.huawei.cloudtable.stubs.IamService;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;
import java.util.Properties;

import org.apache.commons.io.IOUtils;
import org.apache.hadoop.hbase.rest.RESTServer;

/**
 * Shared by the tests of this module, once per JVM (each test class runs in a JVM of its own): the
 * IAM stand-in with the users that ship in stubs/ (and an expired one), the host's project, the
 * shipped conf/hbase-site.xml with free ports where the test classpath finds it first, and on
 * startRest the HBase REST server running RestTokenFilter, which reads that file as it starts.
 */
public final class Iam {
    /** Not a compile-time constant, so that reading it starts all of the above. */
    public static final String PROJECT_ID;
    public static final IamService IAM;
    public static final int DEAD_PORT;
    public static final int REST_PORT;

    static {
        try {
            Properties users = new Properties();
            try (InputStream in = new FileInputStream("../stubs/iam-users.properties")) {
                users.load(in);
            }
            users.putAll(copy(users, "user.alice.", "user.erin."));
            users.setProperty("user.erin.lifetime", "-60");
            IAM = new IamService(0, users);
            PROJECT_ID = users.getProperty("user.alice.project.id");
            DEAD_PORT = freePort();
            REST_PORT = freePort();
            // The project comes from a root-owned path on a real host, so the tests set it here.
            CloudTableConfig.projectId = PROJECT_ID;
            CloudTableConfig.projectName = "example-project";
            // A JVM that starts no REST server still reads a known conf, not one another class left.
            writeSite("digest", "true");
        } catch (Exception e) {
            throw new ExceptionInInitializerError(e);
        }
    }

    private Iam() {
    }

    private static Properties copy(Properties users, String from, String to) {
        Properties copy = new Properties();
        for (String key : users.stringPropertyNames()) {
            if (key.startsWith(from)) {
                copy.setProperty(to + key.substring(from.length()), users.getProperty(key));
            }
        }
        return copy;
    }

    public static int freePort() throws Exception {
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    /**
     * The shipped conf with this JVM's IAM endpoints (a dead one first), authentication mode, IAM
     * switch and the password of the HTTPS trust store.
     */
    private static void writeSite(String authentication, String iamSwitch) throws Exception {
        String site = new String(Files.readAllBytes(new File("conf/hbase-site.xml").toPath()), StandardCharsets.UTF_8)
            .replace("http://127.0.0.1:18100", "http://127.0.0.1:" + DEAD_PORT + ",http://127.0.0.1:" + IAM.getPort())
            .replace("<name>cloudtable.rest.iam</name>\n    <value>true</value>",
                "<name>cloudtable.rest.iam</name>\n    <value>" + iamSwitch + "</value>")
            .replace("<value>token</value>", "<value>" + authentication + "</value>")
            .replace("</configuration>", "<property><name>cloudtable.rest.iam.capd</name><value>changeit</value></property>"
                + "</configuration>");
        File target = new File(Iam.class.getResource("/").toURI().getPath(), "hbase-site.xml");
        Files.write(target.toPath(), site.getBytes(StandardCharsets.UTF_8));
    }

    /** Starts the REST server, as RESTServer's main does, on that conf; once per JVM. */
    public static void startRest(String authentication, String iamSwitch) throws Exception {
        writeSite(authentication, iamSwitch);
        final String port = String.valueOf(REST_PORT);
        Thread rest = new Thread(() -> {
            try {
                RESTServer.main(new String[] {"-p", port, "start"});
            } catch (Exception e) {
                e.printStackTrace();
            }
        });
        rest.setDaemon(true);
        rest.start();
        for (int i = 0; i < 300 && get("/version/rest", null).equals("-1"); i++) {
            Thread.sleep(100);
        }
    }

    /** GET on the REST server with these headers: "status body", or "-1" when it does not answer. */
    public static String get(String path, Map<String, String> headers) {
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL("http://127.0.0.1:" + REST_PORT + path)
                .openConnection();
            connection.setRequestProperty("Accept", "text/plain");
            if (headers != null) {
                headers.forEach(connection::setRequestProperty);
            }
            int code = connection.getResponseCode();
            try (InputStream body = code >= 400 ? connection.getErrorStream() : connection.getInputStream()) {
                return code + " " + (body == null ? "" : IOUtils.toString(body, StandardCharsets.UTF_8));
            }
        } catch (Exception e) {
            return "-1";
        }
    }
}
