/*
 * Runs the example programs, the remote admin and the HBase Connection API against one in-process
 * ServerlessService held by FIXTURE. The examples read the parameters that FIXTURE.writeParams
 * writes, and FIXTURE.takeLog returns the log gathered since its last call. So each test calls
 * takeLog once before running an example, to drop output from earlier tests, and once after it to
 * inspect the run. The service is shared by all tests, so each one removes the tables and
 * namespaces it creates. The HTTPS test swaps the default SSLContext and puts the old one back.
 */
package com.huawei.cloudtable.serverless;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.huawei.cloudtable.serverless.client.ServerlessClient;
import com.huawei.cloudtable.serverless.example.ExampleDriver;
import com.huawei.cloudtable.serverless.example.ServerlessExample;
import com.huawei.cloudtable.serverless.hbase.ServerlessConnection;
import com.huawei.cloudtable.serverless.hbase.example.ServerlessDdlExample;
import com.huawei.cloudtable.serverless.hbase.example.ServerlessDmlExample;
import com.huawei.cloudtable.stubs.ServerlessService;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.KeyStore;
import java.util.Arrays;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.hbase.HBaseConfiguration;
import org.apache.hadoop.hbase.HColumnDescriptor;
import org.apache.hadoop.hbase.HTableDescriptor;
import org.apache.hadoop.hbase.TableName;
import org.apache.hadoop.hbase.client.Admin;
import org.apache.hadoop.hbase.client.Get;
import org.apache.hadoop.hbase.client.Put;
import org.apache.hadoop.hbase.client.Result;
import org.apache.hadoop.hbase.client.Table;
import org.apache.hadoop.hbase.rest.client.ServerlessRemoteAdmin;
import org.apache.hadoop.hbase.util.Bytes;
import org.junit.ClassRule;
import org.junit.Test;

public class ServerlessProgramsTest {
    /**
     * As a class rule, the service starts once before the first test and stops after the last one.
     */
    @ClassRule
    public static final ServiceFixture FIXTURE = new ServiceFixture();

    /**
     * Caps REST retries at one, so the refused and absent cases below fail on the first answer
     * instead of retrying.
     */
    private static ServerlessRemoteAdmin admin(ServerlessClient client) {
        Configuration conf = HBaseConfiguration.create();
        conf.setInt("hbase.rest.client.max.retries", 1);
        return new ServerlessRemoteAdmin(client, conf);
    }

    private static ServerlessRemoteAdmin admin() {
        // A plain HTTP client with the fixture's valid AK/SK, used to inspect what the examples
        // left behind.
        return admin(new ServerlessClient(FIXTURE.host(), ServiceFixture.PROJECT, false, ServiceFixture.AK, ServiceFixture.SK));
    }

    /**
     * A run counts as clean when nothing was logged at ERROR and the example reached its namespace
     * deletion step.
     */
    private static void assertRanClean(String log) {
        assertFalse(log, log.contains("ERROR"));
        assertTrue(log.contains("Delete namespace ns1 over."));
    }

    @Test
    public void exampleDriverRunsDmlAndDdl() throws Exception {
        FIXTURE.writeParams("AKSK", ServiceFixture.SK, "false", FIXTURE.host());
        FIXTURE.takeLog();
        // With no arguments the driver is expected to run both the DML and the DDL examples, since
        // the log is checked for output from each.
        ExampleDriver.main(new String[0]);
        String log = FIXTURE.takeLog();
        assertTrue(log, log.contains("result:value"));
        assertTrue(log, log.contains("key:key_4    value:value_4"));
        assertTrue(log, log.contains("Key:user1    value:value"));
        assertTrue(log, log.contains("list all tables in the namespace, result: ns1:t1"));
        assertTrue(log, log.contains("delete namespace result: true"));
        assertFalse(log, log.contains("ERROR"));
        // The examples remove ns1 themselves; if it were left behind, later tests would start from
        // that state.
        assertFalse(admin().namespaceExists("ns1"));
    }

    @Test
    public void ddlAndDmlExamplesRunWithAkSkAndToken() throws Exception {
        // Each round rewrites the parameters with a different auth type; the SK is written for the
        // TOKEN round too.
        for (String authType : new String[] {"AKSK", "TOKEN"}) {
            FIXTURE.writeParams(authType, ServiceFixture.SK, "false", FIXTURE.host());
            FIXTURE.takeLog();
            ServerlessDdlExample.main(new String[0]);
            String ddl = FIXTURE.takeLog();
            assertRanClean(ddl);
            assertTrue(ddl, ddl.contains("Type => 'PERFORMANCE'"));
            assertTrue(ddl, ddl.contains("'WCUMin' => '1000'"));
            assertTrue(ddl, ddl.contains("NAME => 'f1', BLOOMFILTER => 'ROW', VERSIONS => '2'"));

            ServerlessDmlExample.main(new String[0]);
            String dml = FIXTURE.takeLog();
            assertRanClean(dml);
            assertTrue(dml, dml.contains("Get a row [key: key1, column: f1:a1, value: 123] success."));
            assertTrue(dml, dml.contains("Get Results [num: 15]"));
            assertTrue(dml, dml.contains("key:key3, value:value_1"));
            // Checked in each round, so the TOKEN round starts with no ns1 left by the AKSK round.
            assertFalse(admin().namespaceExists("ns1"));
        }
    }

    @Test
    public void httpsWithTrustedCertificate() throws Exception {
        File keystore = new File(ServiceFixture.class.getResource("/").toURI().getPath(), "service.p12");
        // An old keystore is deleted first, because keytool -genkeypair fails when the alias
        // already exists.
        keystore.delete();
        Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
            "-alias", "service", "-keyalg", "RSA", "-dname", "CN=localhost", "-ext", "SAN=ip:127.0.0.1",
            "-keystore", keystore.getPath(), "-storetype", "PKCS12", "-storepass", "changeit").inheritIO().start();
        assertEquals(0, keytool.waitFor());
        // The same keystore is loaded as the trust store, which makes the self-signed certificate
        // trusted.
        KeyStore trusted = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(keystore)) {
            trusted.load(in, "changeit".toCharArray());
        }
        TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        tmf.init(trusted);
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(null, tmf.getTrustManagers(), null);
        // The new context becomes the JVM default; the previous one is saved so the finally block
        // can restore it for the other tests.
        SSLContext previous = SSLContext.getDefault();
        SSLContext.setDefault(context);
        // A second service on HTTPS, asked for port 0; the port it actually got is read back with
        // getPort.
        ServerlessService https = new ServerlessService(0, ServiceFixture.PROJECT, ServiceFixture.AK, ServiceFixture.SK,
            ServiceFixture.TOKEN, keystore.getPath(), "changeit");
        try {
            // sslenable "true" makes the example connect to this HTTPS service instead of FIXTURE.
            FIXTURE.writeParams("AKSK", ServiceFixture.SK, "true", "127.0.0.1:" + https.getPort());
            FIXTURE.takeLog();
            ServerlessDmlExample.main(new String[0]);
            String dml = FIXTURE.takeLog();
            assertRanClean(dml);
            assertTrue(dml, dml.contains("value: 123] success."));
        } finally {
            // Stopping the service and restoring the context happen even when the run fails.
            https.stop();
            SSLContext.setDefault(previous);
        }
    }

    @Test
    public void wrongCredentialsAreRefused() throws Exception {
        // Three ways to be refused: a wrong SK, a wrong token, and valid keys used for a project
        // that isn't the fixture's.
        ServerlessClient[] clients = {
            new ServerlessClient(FIXTURE.host(), ServiceFixture.PROJECT, false, ServiceFixture.AK, "wrong"),
            new ServerlessClient(FIXTURE.host(), ServiceFixture.PROJECT, false, "wrong-token"),
            new ServerlessClient(FIXTURE.host(), "other-project", false, ServiceFixture.AK, ServiceFixture.SK)};
        for (ServerlessClient client : clients) {
            try {
                admin(client).listNamespaces();
                fail();
            } catch (IOException e) {
                assertTrue(e.getMessage(), e.getMessage().contains("returned 401"));
            }
        }
        // The example is run with a wrong SK; the 401 must both leave main as an IOException and
        // appear in the log.
        FIXTURE.writeParams("AKSK", "wrong", "false", FIXTURE.host());
        FIXTURE.takeLog();
        try {
            ServerlessDdlExample.main(new String[0]);
            fail();
        } catch (IOException e) {
            assertTrue(e.getMessage().contains("returned 401"));
        }
        assertTrue(FIXTURE.takeLog().contains("returned 401, Unauthorized"));
    }

    /**
     * Builds a connection from the same configuration keys that ServerlessConf reads, using token
     * auth over HTTP.
     */
    private static ServerlessConnection connection() throws IOException {
        Configuration conf = HBaseConfiguration.create();
        conf.set("serverless.client.endpoint", FIXTURE.host());
        conf.set("serverless.client.projectid", ServiceFixture.PROJECT);
        conf.set("serverless.client.sslenable", "false");
        conf.set("serverless.client.authtype", "TOKEN");
        conf.set("serverless.client.token", ServiceFixture.TOKEN);
        return new ServerlessConnection(conf);
    }

    @Test
    public void rowGetsKeepTheirVersionsAndTimeRange() throws Exception {
        HTableDescriptor desc = new HTableDescriptor(TableName.valueOf("versions_t"));
        // The family keeps at most 3 versions, while four versions are written below, at
        // timestamps 1000 to 4000.
        desc.addFamily(new HColumnDescriptor("f").setMaxVersions(3));
        admin().createTable(desc);
        try (Table table = connection().getTable(TableName.valueOf("versions_t"))) {
            for (long ts = 1000; ts <= 4000; ts += 1000) {
                table.put(new Put(Bytes.toBytes("r")).addColumn(Bytes.toBytes("f"), Bytes.toBytes("q"), ts,
                    Bytes.toBytes("v" + ts)));
            }
            // Asking for 2 versions gives the 2 newest cells.
            assertEquals(2, table.get(new Get(Bytes.toBytes("r")).setMaxVersions(2)).size());
            // Asking for 10 versions still gives 3, the family's limit.
            assertEquals(3, table.get(new Get(Bytes.toBytes("r")).setMaxVersions(10)).size());
            // HBase time ranges include the minimum and exclude the maximum, so [2000, 3500)
            // matches 2000 and 3000 but not 1000 or 4000.
            Result range = table.get(new Get(Bytes.toBytes("r")).setTimeRange(2000, 3500).setMaxVersions(10));
            assertEquals(2, range.size());
            // Cells come back newest first.
            assertEquals(3000, range.rawCells()[0].getTimestamp());
            assertEquals(2000, range.rawCells()[1].getTimestamp());
        } finally {
            // The table is deleted even if an assertion fails, so later tests can reuse the name.
            admin().deleteTable("versions_t");
        }
    }

    @Test
    public void missingThingsAnswerNullFalseOrEmpty() throws Exception {
        ServerlessRemoteAdmin remote = admin();
        // Each query on a missing entry is expected to answer null or false rather than throw, and
        // deleting a missing table must not throw either.
        assertNull(remote.queryNamespace("absent"));
        assertFalse(remote.namespaceExists("absent"));
        assertFalse(remote.isTableAvailable("absent"));
        assertNull(remote.queryTable("absent"));
        assertNull(remote.queryTableRegions("absent"));
        assertNull(remote.listTablesInNamespace("absent"));
        remote.deleteTable("absent");

        // Through the Admin interface the same misses come back as null descriptors, an empty name
        // array and an empty region list.
        try (Admin admin = connection().getAdmin()) {
            assertNull(admin.getNamespaceDescriptor("absent"));
            assertNull(admin.getTableDescriptor(TableName.valueOf("absent")));
            assertArrayEquals(new TableName[0], admin.listTableNamesByNamespace("absent"));
            assertTrue(admin.getTableRegions(TableName.valueOf("absent")).isEmpty());
        }
    }

    @Test
    public void createTablePostsAnUpdateAndPutsAReplacement() throws Exception {
        ServerlessRemoteAdmin remote = admin();
        HTableDescriptor desc = new HTableDescriptor(TableName.valueOf("merge_t"));
        desc.addFamily(new HColumnDescriptor("f"));
        desc.setValue("A", "1");
        remote.createTable(desc);

        HTableDescriptor update = new HTableDescriptor(TableName.valueOf("merge_t"));
        update.addFamily(new HColumnDescriptor("f"));
        update.setValue("B", "2");
        // With Method POST a second create on an existing table merges into it, keeping A=1 and
        // adding B=2.
        update.setValue("Method", "POST");
        remote.createTable(update);
        HTableDescriptor merged = remote.queryTable("merge_t").getTableDescriptor();
        assertEquals("1", merged.getValue("A"));
        assertEquals("2", merged.getValue("B"));

        // With Method PUT the stored descriptor is replaced as a whole, so A disappears and B
        // becomes 3.
        update.setValue("Method", "PUT");
        update.setValue("B", "3");
        remote.createTable(update);
        HTableDescriptor replaced = remote.queryTable("merge_t").getTableDescriptor();
        assertNull(replaced.getValue("A"));
        assertEquals("3", replaced.getValue("B"));
        remote.deleteTable("merge_t");
    }

    @Test
    public void tableConfigKeysReachTheStoredTable() throws Exception {
        // An example object built with the fixture's token, for a table cfg_t in the default
        // namespace.
        ServerlessExample example = new ServerlessExample("cfg_t", "default", Arrays.asList("f"), FIXTURE.host(),
            ServiceFixture.TOKEN, ServiceFixture.PROJECT, false);
        example.setRcuMin("1");
        example.setRcuMax("2");
        example.setWcuMin("3");
        example.setWcuMax("4");
        example.setPreSplitStartIndex("5");
        assertTrue(example.createTable());
        HTableDescriptor stored = admin().queryTable("cfg_t").getTableDescriptor();
        assertEquals("1", stored.getValue("RCUMin"));
        assertEquals("3", stored.getValue("WCUMin"));
        assertEquals("4", stored.getValue("WCUMax"));
        assertEquals("5", stored.getValue("PreSplitStartIndex"));
        // The end index is never set, so no key may be stored for it.
        assertNull(stored.getValue("PreSplitEndIndex"));
        assertTrue(example.deleteTable());
        // Closed only after the table is deleted, since deleteTable goes through this example's
        // own client.
        example.close();
    }
}
