/*
 * Checks four client rules, mostly without a service: request signing, reading AK/SK or token
 * parameters from properties files, turning request objects into HBase descriptors, and splitting
 * and joining table names. A signature is checked by rebuilding the request a receiver would see
 * and signing it again with DefaultSigner and the same keys. Then the Authorization headers are
 * compared, so any change to path or body must show up as a mismatch. Each test builds its own
 * inputs.
 */
package com.huawei.cloudtable.serverless;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.cloud.sdk.DefaultRequest;
import com.cloud.sdk.Request;
import com.cloud.sdk.auth.credentials.BasicCredentials;
import com.cloud.sdk.auth.signer.DefaultSigner;
import com.huawei.cloudtable.serverless.authorization.SignerCalculate;
import com.huawei.cloudtable.serverless.common.ColumnSchema;
import com.huawei.cloudtable.serverless.common.CreateNamespaceReq;
import com.huawei.cloudtable.serverless.common.CreateTableReq;
import com.huawei.cloudtable.serverless.common.NamespaceType;
import com.huawei.cloudtable.serverless.common.PreParameters;
import com.huawei.cloudtable.serverless.common.TableBackupPolicy;
import com.huawei.cloudtable.serverless.common.util.PreParametersUtils;
import com.huawei.cloudtable.serverless.common.util.TableNameUtils;
import com.huawei.cloudtable.serverless.hbase.ServerlessAdaptor;
import com.huawei.cloudtable.serverless.hbase.example.ServerlessDmlExample;

import java.io.ByteArrayInputStream;
import java.net.URL;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.httpclient.methods.ByteArrayRequestEntity;
import org.apache.commons.httpclient.methods.PutMethod;
import org.apache.hadoop.hbase.HColumnDescriptor;
import org.apache.hadoop.hbase.HTableDescriptor;
import org.apache.hadoop.hbase.NamespaceDescriptor;
import org.junit.Test;

public class ClientRulesTest {

    /** Re-signs what the service received with the stand-in signer and compares the Authorization. */
    private static boolean verifies(Request<?> signed, String path, byte[] body) throws Exception {
        // The headers are copied so that removing Authorization leaves the signed request
        // untouched, and so the signer below computes a fresh value instead of keeping the old
        // one.
        Map<String, String> headers = new HashMap<>(signed.getHeaders());
        String authorization = headers.remove("Authorization");
        Request<?> received = new DefaultRequest<>();
        // The endpoint takes only the path passed in, so a caller can check that a different path
        // gives a different signature.
        received.setEndpoint(new URL("http://127.0.0.1" + path).toURI());
        received.setParameters(signed.getParameters());
        received.setHttpMethod(signed.getHttpMethod());
        received.setHeaders(headers);
        // The body is passed in separately from the signed one, so a single changed byte can be
        // fed in.
        received.setContent(new ByteArrayInputStream(body));
        new DefaultSigner().sign(received, new BasicCredentials("AK1", "SK1"));
        // True only when both Authorization values match exactly.
        return authorization.equals(received.getHeaders().get("Authorization"));
    }

    @Test
    public void signedRequestVerifiesAndAChangedByteFails() throws Exception {
        byte[] body = "row-data".getBytes("UTF-8");
        PutMethod put = new PutMethod();
        put.setRequestEntity(new ByteArrayRequestEntity(body, "application/x-protobuf"));
        URL url = new URL("https://127.0.0.1:8443/v1/p1/t1/row1?v=2&a=1&a=3");
        // Signs a PUT with no extra headers, using the query string from the URL.
        Request<?> signed = SignerCalculate.calculateSinger(url, new HashMap<>(), put, "AK1", "SK1");

        assertTrue(signed.getHeaders().get("Authorization").contains("Access=AK1"));
        // The repeated parameter a=1&a=3 must be folded into one value, "1, 3", in the order
        // given.
        assertEquals("1, 3", signed.getParameters().get("a"));
        assertTrue(verifies(signed, "/v1/p1/t1/row1", body));
        byte[] changed = body.clone();
        // Adding one to the first byte turns "row-data" into "sow-data", one byte changed with the
        // same length.
        changed[0]++;
        assertFalse(verifies(signed, "/v1/p1/t1/row1", changed));
        // The same body under a different row path must also fail.
        assertFalse(verifies(signed, "/v1/p1/t1/row2", body));
    }

    @Test
    public void preParametersReadAkSkAndToken() throws Exception {
        // The two properties files are read from the test classpath; one is expected to use AK/SK
        // over HTTP and the other a token over HTTPS.
        PreParameters aksk = PreParametersUtils.prepare("aksk.properties");
        assertEquals("ns1:t1", aksk.getStandardName());
        assertEquals("AKSK", aksk.getAuthType());
        assertEquals("SK1", aksk.getSk());
        assertFalse(aksk.isHttps());

        PreParameters token = PreParametersUtils.prepare("token.properties");
        assertEquals("t1", token.getStandardName());
        assertEquals("TOKEN", token.getAuthType());
        assertEquals("tok", token.getToken());
        assertTrue(token.isHttps());
        // An empty ak must be rejected with an IllegalArgumentException that carries this exact
        // message.
        try {
            PreParametersUtils.prepare("emptyak.properties");
            fail();
        } catch (IllegalArgumentException e) {
            assertEquals("ak should not be empty!", e.getMessage());
        }
    }

    /** Needs a JVM in which no example ran yet, as each test class gets. */
    @Test
    public void dmlExampleReportsWhatStoppedItsPreparation() throws Exception {
        // Writes parameters with an empty SK, so the example must stop while validating them; the
        // exception is expected to come out of main, not be logged and swallowed.
        new ServiceFixture().writeParams("AKSK", "", "false", "127.0.0.1:1");
        try {
            ServerlessDmlExample.main(new String[0]);
            fail();
        } catch (IllegalArgumentException e) {
            assertEquals("sk should not be empty!", e.getMessage());
        }
    }

    @Test
    public void adaptorBuildsDescriptors() {
        CreateNamespaceReq nsReq = new CreateNamespaceReq();
        nsReq.setName("ns1");
        Map<String, String> properties = new HashMap<>();
        // The type goes in as the enum's toString() and is expected back as its getType() value.
        properties.put("Type", NamespaceType.CAPACITY.toString());
        nsReq.setProperties(properties);
        NamespaceDescriptor ns = ServerlessAdaptor.buildNamespaceDescriptor(nsReq);
        assertEquals(NamespaceType.CAPACITY.getType(), ns.getConfigurationValue("Type"));

        CreateTableReq req = new CreateTableReq();
        req.setName("ns1:t1");
        ColumnSchema column = new ColumnSchema();
        column.setName("f1");
        // Version and TTL are strings here; they must become max versions 2 and time-to-live -1 on
        // the family.
        column.setVersion("2");
        column.setTtl("-1");
        req.setColumnSchemas(Arrays.asList(column));
        req.setWcuMin("10");
        // An empty RCU maximum is expected to leave no RCUMax key at all, not an empty one.
        req.setRcuMax("");
        TableBackupPolicy policy = new TableBackupPolicy();
        // Only the auto-backup flag is set; the remaining fields of the expected BackupPolicy
        // string come from the adaptor.
        policy.setIsAutoBackup("true");
        req.setPolicy(policy);
        HTableDescriptor desc = ServerlessAdaptor.buildHTableDescriptor(req);
        HColumnDescriptor family = desc.getFamily("f1".getBytes());
        assertEquals(2, family.getMaxVersions());
        assertEquals(-1, family.getTimeToLive());
        assertEquals("10", desc.getValue("WCUMin"));
        assertNull(desc.getValue("RCUMax"));
        assertEquals("true,30 2 * * *,1,7", desc.getValue("BackupPolicy"));
        // No method was set on the request, yet the descriptor is expected to carry POST.
        assertEquals("POST", desc.getValue("Method"));
    }

    @Test
    public void tableNamesSplitAndJoin() {
        // Only the first colon splits, so "ns:a:b" gives the table "a:b".
        assertEquals("a:b", TableNameUtils.parseTableName("ns:a:b"));
        // Spaces around the namespace are trimmed, and a name with no colon falls back to
        // "default".
        assertEquals("ns", TableNameUtils.parseNamespaceName(" ns :t"));
        assertEquals("default", TableNameUtils.parseNamespaceName("t"));
        // Only the exact lowercase "default" namespace is dropped; "Default" keeps its prefix.
        assertEquals("t", TableNameUtils.generateStandardName("default", "t"));
        assertEquals("Default:t", TableNameUtils.generateStandardName("Default", "t"));
        // A table name that already has a namespace is kept as is, and the namespace argument is
        // ignored.
        assertEquals("x:t", TableNameUtils.generateStandardName("ns", "x:t"));
    }
}
