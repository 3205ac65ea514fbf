/*
 * End-to-end tests of CloudTableClient. The REST server runs RestTokenFilter in AK/SK mode, and a
 * GatewayService forwards to it. Each client is pointed at the gateway with the project id and
 * cluster c1, so a passing call has crossed the gateway, the filter and the IamService of Iam. The
 * last test calls the two validators directly against IAM, without the REST server.
 */
package com.huawei.cloudtable.hbase.rest.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.huawei.cloudtable.hbase.rest.Iam;
import com.huawei.cloudtable.hbase.rest.filter.token.consts.CloudTableConfig;
import com.huawei.cloudtable.hbase.rest.filter.token.enums.ErrorCode;
import com.huawei.cloudtable.hbase.rest.filter.token.utils.AkSkValidatorTsdImpl;
import com.huawei.cloudtable.hbase.rest.filter.token.utils.TokenValidatorTsdImpl;
import com.huawei.cloudtable.stubs.GatewayService;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.apache.hadoop.hbase.HBaseConfiguration;
import org.apache.hadoop.hbase.rest.client.RemoteAdmin;
import org.apache.hadoop.hbase.rest.client.Response;
import org.apache.hadoop.hbase.security.token.AKSKRequestInfo;
import org.apache.hadoop.hbase.security.token.web.AKSKWebTokenCommonUtil;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

public class CloudTableClientTest {
    private static GatewayService gateway;

    @BeforeClass
    public static void startGateway() throws Exception {
        // startRest blocks, polling up to 300 times at 100 ms, until the REST server answers, so
        // the gateway made next forwards to a live port.
        Iam.startRest(CloudTableConfig.SECURITY_AUTHENTICATION_AKSK, "true");
        gateway = new GatewayService(0, "http://127.0.0.1:" + Iam.REST_PORT);
    }

    @AfterClass
    public static void stopGateway() {
        gateway.stop();
    }

    /**
     * Host and port of the gateway with no scheme, the form CloudTableClient takes as its domain.
     */
    private static String domain() {
        return "127.0.0.1:" + gateway.getPort();
    }

    /**
     * RemoteAdmin sends its request through the given client; 0.0.3 is the version the server
     * reports.
     */
    private static String version(CloudTableClient client) throws IOException {
        return new RemoteAdmin(client, HBaseConfiguration.create()).getRestVersion().getRESTVersion();
    }

    /**
     * The same target is reached with a token, with long-term AK/SK, and with temporary AK/SK plus
     * a security token; a wrong secret then fails as an IOException whose message holds the 401.
     */
    @Test
    public void tokenAkSkAndTemporaryKeysReachTheServerThroughTheGateway() throws Exception {
        String token = Iam.IAM.issueToken("alice", "alice-password");
        assertEquals("0.0.3", version(new CloudTableClient(domain(), token, Iam.PROJECT_ID, "c1", false)));
        assertEquals("0.0.3", version(new CloudTableClient(domain(), "alice", "example-ak", "example-sk",
            Iam.PROJECT_ID, "c1", false)));
        assertEquals("0.0.3", version(new CloudTableClient(domain(), "alice", "temp-ak", "temp-sk",
            Iam.PROJECT_ID, "c1", false, "temp-security-token")));
        try {
            version(new CloudTableClient(domain(), "alice", "example-ak", "wrong", Iam.PROJECT_ID, "c1", false));
            fail();
        } catch (IOException e) {
            assertTrue(e.getMessage(), e.getMessage().contains("401"));
        }
    }

    @Test
    public void fullUrlsAreRewrittenOntoTheGatewayAndAkSkWinsOverAToken() throws Exception {
        // The client holds both AK/SK and a bad token, so the 200 answers below show that the
        // AK/SK credentials are the ones sent.
        CloudTableClient client = new CloudTableClient(domain(), "alice", "example-ak", "example-sk",
            Iam.PROJECT_ID, "c1", false).setToken("not-a-token");
        // A full URL on another host is moved onto the gateway, while one already in the gateway
        // form /v1.0/project/clusters/c1/hbase/... goes through as it is.
        Response rewritten = client.get("http://elsewhere.example:9/version/rest", "text/plain");
        assertEquals(200, rewritten.getCode());
        assertTrue(new String(rewritten.getBody(), "UTF-8").startsWith("rest 0.0.3"));
        Response already = client.get("http://" + domain() + "/v1.0/" + Iam.PROJECT_ID + "/clusters/c1/hbase/version/rest",
            "text/plain");
        assertEquals(200, already.getCode());
        // A token-only client with a bad token gets the 401 back as a Response code, not as the
        // exception RemoteAdmin raised above.
        assertEquals(401, new CloudTableClient(domain(), "not-a-token", Iam.PROJECT_ID, "c1", false)
            .get("/version/rest", "text/plain").getCode());
    }

    @Test
    public void tsdValidatorsAnswerNullForGoodCredentialsAndTheCodeOtherwise() throws Exception {
        // A null result means the credentials pass; bob's valid token for the same project is
        // refused for lack of privilege.
        TokenValidatorTsdImpl tokens = new TokenValidatorTsdImpl("http://127.0.0.1:" + Iam.IAM.getPort(), null);
        assertNull(tokens.validateToken(Iam.IAM.issueToken("alice", "alice-password"), Iam.PROJECT_ID));
        assertEquals(ErrorCode.ACCOUNT_HAS_NO_PRIV, tokens.validateToken(Iam.IAM.issueToken("bob", "bob-password"),
            Iam.PROJECT_ID));

        // The same keys that retrieveSecretKeyAndProjectFromIAM reads, pointed straight at the
        // IamService.
        Map<String, String> conf = new HashMap<>();
        conf.put("cloudtable.rest.iam.endpoint", "http://127.0.0.1:" + Iam.IAM.getPort());
        conf.put("hbase.security.authentication", "digest");
        conf.put("cloudtable.iam.username", "cloudtable-service");
        conf.put("cloudtable.iam.service.password", "service-password");
        AkSkValidatorTsdImpl aksk = new AkSkValidatorTsdImpl(conf);
        // The password is built the way an AK/SK client builds it; appending one character means
        // the validator's recomputed HMAC no longer matches.
        String password = AKSKWebTokenCommonUtil.createPassword("example-ak", "example-sk", "alice");
        assertNull(aksk.validateAkSk(password, Iam.PROJECT_ID, new AKSKRequestInfo("example-ak", "alice")));
        assertEquals(ErrorCode.INVALID_TOKEN,
            aksk.validateAkSk(password + "x", Iam.PROJECT_ID, new AKSKRequestInfo("example-ak", "alice")));
    }
}
