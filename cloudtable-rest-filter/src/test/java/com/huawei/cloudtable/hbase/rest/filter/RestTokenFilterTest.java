/*
 * Tests the token filter at two levels: over HTTP against the REST server in AK/SK mode, and by
 * calling the helpers behind it directly. The direct tests cover token structure and role checks,
 * the PKI certificate fetch and token decoding, the HTTPS client's trust store, UTC formatting,
 * and the order of AK/SK checks with the mapping of failures to error codes. The HTTP tests read
 * answers in the "status body" form of Iam.get, so a refusal shows as the error code's status
 * followed by its JSON error name.
 */
package com.huawei.cloudtable.hbase.rest.filter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.google.gson.Gson;
import com.huawei.cloudtable.hbase.rest.Iam;
import com.huawei.cloudtable.hbase.rest.filter.token.consts.CloudTableConfig;
import com.huawei.cloudtable.hbase.rest.filter.token.enums.ErrorCode;
import com.huawei.cloudtable.hbase.rest.filter.token.exceptions.CloudTableException;
import com.huawei.cloudtable.hbase.rest.filter.token.exceptions.GetSignCertFailedException;
import com.huawei.cloudtable.hbase.rest.filter.token.utils.DateTimeHelper;
import com.huawei.cloudtable.hbase.rest.filter.token.utils.IamRoleAuthenticator;
import com.huawei.cloudtable.hbase.rest.filter.token.utils.IamRspVerifier;
import com.huawei.cloudtable.hbase.rest.filter.token.utils.IamTokenValidate;
import com.huawei.cloudtable.hbase.rest.filter.token.utils.RestClient;
import com.huawei.cloudtable.hbase.rest.filter.token.utils.pki.Decoder;
import com.huawei.cloudtable.hbase.rest.filter.token.utils.pki.PkiClient;
import com.huawei.cloudtable.hbase.rest.filter.token.vo.IamTokenRsp;
import com.huawei.cloudtable.hbase.rest.filter.token.vo.ResolvedIamToken;
import com.huawei.cloudtable.stubs.IamService;
import com.huawei.cloudtable.stubs.ServerlessService;

import java.io.File;
import java.net.ConnectException;
import java.nio.file.Files;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.TimeZone;

import javax.net.ssl.SSLHandshakeException;

import org.apache.hadoop.hbase.security.token.AKSKRequestInfo;
import org.apache.hadoop.hbase.security.token.web.AKSKWebTokenCommonUtil;
import org.junit.BeforeClass;
import org.junit.Test;

public class RestTokenFilterTest {
    /**
     * The prefix Iam.get returns for a pass: status 200, then a body that begins with rest and the
     * version.
     */
    static final String ALLOWED = "200 rest ";

    @BeforeClass
    public static void startRest() throws Exception {
        Iam.startRest(CloudTableConfig.SECURITY_AUTHENTICATION_AKSK, "true");
    }

    static Map<String, String> tokenHeaders(String token, String projectId) {
        Map<String, String> headers = new HashMap<>();
        headers.put("X-Auth-Token", token);
        headers.put("X-Auth-ProjectId", projectId);
        return headers;
    }

    /**
     * X-Auth-Token carries the HMAC password of ak, sk and alice, so a wrong sk yields a password
     * that the server's recomputation does not match.
     */
    private static Map<String, String> akskHeaders(String ak, String sk, String projectId) {
        Map<String, String> headers = tokenHeaders(AKSKWebTokenCommonUtil.createPassword(ak, sk, "alice"), projectId);
        headers.put("X-Auth-AK", ak);
        headers.put("X-Auth-User", "alice");
        return headers;
    }

    static String call(Map<String, String> headers) {
        return Iam.get("/version/rest", headers);
    }

    /**
     * A wrong secret and an unknown access key both come back as INVALID_TOKEN, not
     * AK_NOT_NOTFOUND; the temporary keys pass only with their security token, and a wrong one is
     * refused like a wrong secret.
     */
    @Test
    public void akskModePassesTheRightSecretAndRefusesTheRest() {
        assertTrue(call(akskHeaders("example-ak", "example-sk", Iam.PROJECT_ID)).startsWith(ALLOWED));
        assertEquals("401 {\"error\":\"INVALID_TOKEN\"}", call(akskHeaders("example-ak", "wrong", Iam.PROJECT_ID)));
        assertEquals("401 {\"error\":\"INVALID_TOKEN\"}", call(akskHeaders("unknown-ak", "example-sk", Iam.PROJECT_ID)));
        // Good credentials presented for another project are refused with 403, not 401.
        assertEquals("403 {\"error\":\"PROJECT_ID_NOT_MATCH_TOKEN\"}",
            call(akskHeaders("example-ak", "example-sk", "other-project-id")));
        Map<String, String> temporary = akskHeaders("temp-ak", "temp-sk", Iam.PROJECT_ID);
        temporary.put("X-Security-Token", "temp-security-token");
        assertTrue(call(temporary).startsWith(ALLOWED));
        temporary.put("X-Security-Token", "wrong");
        assertEquals("401 {\"error\":\"INVALID_TOKEN\"}", call(temporary));
    }

    /**
     * Builds a token response from JSON: a fixed expiry, the test project, user u in domain d, the
     * given roles, and a domain name only when one is passed.
     */
    private static IamTokenRsp rsp(String roles, String domainName) {
        String json = "{\"token\":{\"expires_at\":\"x\",\"project\":{\"id\":\"" + Iam.PROJECT_ID + "\",\"name\":\"p\"},"
            + "\"user\":{\"id\":\"u\",\"domain\":{\"id\":\"d\"" + (domainName == null ? "" : ",\"name\":\"" + domainName + "\"")
            + "}},\"roles\":[" + roles + "]}}";
        IamTokenRsp rsp = new IamTokenRsp();
        rsp.setIamToken(new Gson().fromJson(json, ResolvedIamToken.class));
        return rsp;
    }

    @Test
    public void tokenDetailsDecideByStructureProjectAndRoles() {
        assertEquals(ErrorCode.INVALID_TOKEN, IamTokenValidate.verifyTokenDetails(null, Iam.PROJECT_ID));
        // A token with no roles and no domain name is INVALID_TOKEN, whereas one with a domain
        // name and no roles gives ACCOUNT_HAS_NO_PRIV further down.
        assertEquals(ErrorCode.INVALID_TOKEN, IamTokenValidate.verifyTokenDetails(rsp("", null), Iam.PROJECT_ID));
        // The project mismatch is reported even for te_admin; for the right project, readonly and
        // op_service pass and server_adm does not.
        assertEquals(ErrorCode.PROJECT_ID_NOT_MATCH_TOKEN,
            IamTokenValidate.verifyTokenDetails(rsp("{\"name\":\"te_admin\"}", "dn"), "another"));
        assertNull(IamTokenValidate.verifyTokenDetails(rsp("{\"name\":\"readonly\"}", "dn"), Iam.PROJECT_ID));
        assertNull(IamTokenValidate.verifyTokenDetails(rsp("{\"name\":\"op_service\"}", "dn"), Iam.PROJECT_ID));
        assertEquals(ErrorCode.ACCOUNT_HAS_NO_PRIV,
            IamTokenValidate.verifyTokenDetails(rsp("{\"name\":\"server_adm\"}", "dn"), Iam.PROJECT_ID));
        assertEquals(ErrorCode.ACCOUNT_HAS_NO_PRIV, new IamRspVerifier(rsp("", "dn")).reasonOfUnaccessible());
        assertTrue(IamRoleAuthenticator.isGuestOnly(Collections.singleton("readonly")));
        assertTrue(IamRoleAuthenticator.isRestricted(Collections.singleton("op_restricted")));
        assertTrue(IamTokenValidate.verifyTokenFormat("t"));
        // A token of 10241 characters fails the format check, while a one-character token passes.
        assertTrue(!IamTokenValidate.verifyTokenFormat(new String(new char[10241])));
    }

    @Test
    public void pkiFailsOverExpiresAndRefusesBadSignatures() throws Exception {
        // The dead endpoint gives null; tryGetSigningFromIps still gets a PEM certificate because
        // the conf lists the live IAM after the dead one.
        assertNull(PkiClient.doGetSigning("http://127.0.0.1:" + Iam.DEAD_PORT));
        String certificate = PkiClient.tryGetSigningFromIps();
        assertTrue(certificate.startsWith("-----BEGIN CERTIFICATE-----"));

        String good = Iam.IAM.issueToken("alice", "alice-password");
        assertTrue(Decoder.decodeToken(good, certificate).contains("\"id\":\"u-alice\""));
        assertTrue(PkiClient.checkPKIToken(good, "").contains("example-project-id"));
        // erin is a copy of alice with lifetime -60, so she signs in with alice's password, but
        // her token is already expired and is refused.
        assertNull(PkiClient.checkPKIToken(Iam.IAM.issueToken("erin", "alice-password"), ""));

        // A second IamService signs with a key of its own, so its token fails against the first
        // one's certificate, and so does a base64 string that is not a token.
        IamService otherKey = new IamService(0, new Properties() {
            {
                setProperty("user.x.password", "pw");
            }
        });
        String forged = otherKey.issueToken("x", "pw");
        otherKey.stop();
        assertNull(Decoder.decodeToken(forged, certificate));
        assertNull(Decoder.decodeToken("bm90IGEgdG9rZW4=", certificate));
    }

    /**
     * Passes only when RestClient.get throws CloudTableException, as it does when the TLS
     * handshake fails.
     */
    private static void assertRefused(String url) {
        try {
            RestClient.get(url, null);
            fail(url);
        } catch (CloudTableException expected) {
            // the handshake fails
        }
    }

    @Test
    public void iamCallsOverHttpsTrustTheStoreAndCheckTheHost() throws Exception {
        File keystore = File.createTempFile("iam", ".p12");
        // The temp file is deleted so that keytool creates the store afresh rather than finding an
        // empty file; changeit matches the cloudtable.rest.iam.capd password that Iam writes into
        // the conf.
        keystore.delete();
        Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
            "-alias", "iam", "-keyalg", "RSA", "-dname", "CN=localhost", "-ext", "SAN=dns:localhost",
            "-keystore", keystore.getPath(), "-storetype", "PKCS12", "-storepass", "changeit").inheritIO().start();
        assertEquals(0, keytool.waitFor());
        // Any HTTPS server does: the serverless stand-in answers 401 to a request without credentials.
        ServerlessService https = new ServerlessService(0, "p", "ak", "sk", "token", keystore.getPath(), "changeit");
        // RestClient trusts the store at this path on the test classpath; deleting it first makes
        // sure the first call has nothing to trust.
        File trustStore = new File(Iam.class.getResource("/").toURI().getPath(), "org/apache/commons/io/serverKeyStore");
        trustStore.delete();
        try {
            String url = "https://localhost:" + https.getPort() + "/v1/p";
            assertRefused(url);
            trustStore.getParentFile().mkdirs();
            Files.copy(keystore.toPath(), trustStore.toPath());
            assertEquals(401, RestClient.get(url, null).getHttpStatusCode());
            assertRefused(url.replace("localhost", "127.0.0.1"));
        } finally {
            trustStore.delete();
            keystore.delete();
            https.stop();
        }
    }

    @Test
    public void utcStringsTakeTheSummerOffsetOff() {
        TimeZone zone = TimeZone.getDefault();
        // The default zone is JVM-wide, hence it is restored in finally. Berlin is UTC+2 in July,
        // so local 12:00 becomes 10:00Z, and clear zeroes the seconds and milliseconds, giving
        // .000.
        TimeZone.setDefault(TimeZone.getTimeZone("Europe/Berlin"));
        try {
            Calendar summer = Calendar.getInstance();
            summer.clear();
            summer.set(2024, Calendar.JULY, 1, 12, 0);
            assertEquals("2024-07-01T10:00:00.000Z", DateTimeHelper.toUTCString(summer));
        } finally {
            TimeZone.setDefault(zone);
        }
    }

    /** Reaches CloudTableConfig's protected checks the way the validators do. */
    private static final class Config extends CloudTableConfig {
        /**
         * Passes straight through to the protected check, so the result is CloudTableConfig's own.
         */
        ErrorCode validate(Properties properties, String token, String projectId, AKSKRequestInfo info) {
            return validateAkSk(properties, token, projectId, info);
        }

        ErrorCode map(Throwable cause) {
            return handleException(cause);
        }
    }

    @Test
    public void akskChecksRunCheapestFirstAndFailuresMapToCodes() {
        Config config = new Config();
        // Only the dead port is listed, so any check that reaches IAM ends in INTERNAL_ERROR. Each
        // case below adds one passing condition: an empty token fails before the missing access
        // key is looked at, and a missing key before the project. A project other than the one Iam
        // set is refused without IAM, or the dead endpoint would have given INTERNAL_ERROR.
        Properties deadIam = new Properties();
        deadIam.setProperty("cloudtable.rest.iam.endpoint", "http://127.0.0.1:" + Iam.DEAD_PORT);
        deadIam.setProperty("cloudtable.iam.username", "cloudtable-service");
        deadIam.setProperty("cloudtable.iam.service.password", "service-password");
        AKSKRequestInfo noAk = new AKSKRequestInfo(null, "alice");
        AKSKRequestInfo alice = new AKSKRequestInfo("example-ak", "alice");
        assertEquals(ErrorCode.INVALID_TOKEN, config.validate(deadIam, "", "other", noAk));
        assertEquals(ErrorCode.AK_NOT_NOTFOUND, config.validate(deadIam, "t", "other", noAk));
        assertEquals(ErrorCode.PROJECT_ID_NOT_MATCH_TOKEN, config.validate(deadIam, "t", "other", alice));
        assertEquals(ErrorCode.INTERNAL_ERROR, config.validate(deadIam, "t", Iam.PROJECT_ID, alice));

        // Handshake, connection and certificate failures map to INTERNAL_ERROR; a
        // CloudTableException, or no cause at all, counts against the token as INVALID_TOKEN.
        assertEquals(ErrorCode.INTERNAL_ERROR, config.map(new SSLHandshakeException("x")));
        assertEquals(ErrorCode.INTERNAL_ERROR, config.map(new ConnectException("x")));
        assertEquals(ErrorCode.INTERNAL_ERROR, config.map(new GetSignCertFailedException("x")));
        assertEquals(ErrorCode.INVALID_TOKEN, config.map(new CloudTableException("x")));
        assertEquals(ErrorCode.INVALID_TOKEN, config.map(null));
    }
}
