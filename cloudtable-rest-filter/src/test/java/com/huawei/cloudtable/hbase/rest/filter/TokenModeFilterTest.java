/*
 * Starts a REST server with the token security setting at "true" and runs one test through the
 * filter's outcomes. A token from the shared Iam.IAM stub passes. A request with no token, a token
 * from a separately built IamService and the token obtained for erin each get 401 INVALID_TOKEN.
 * Carol's token sent with a different project id gets 403 PROJECT_ID_NOT_MATCH_TOKEN, and bob's
 * token gets 403 ACCOUNT_HAS_NO_PRIV. Tokens come from issueToken with a user and password, and
 * call sends them through tokenHeaders together with a project id header.
 */
package com.huawei.cloudtable.hbase.rest.filter;

import static com.huawei.cloudtable.hbase.rest.filter.RestTokenFilterTest.ALLOWED;
import static com.huawei.cloudtable.hbase.rest.filter.RestTokenFilterTest.call;
import static com.huawei.cloudtable.hbase.rest.filter.RestTokenFilterTest.tokenHeaders;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.huawei.cloudtable.hbase.rest.Iam;
import com.huawei.cloudtable.hbase.rest.filter.token.consts.CloudTableConfig;
import com.huawei.cloudtable.stubs.IamService;

import java.util.Collections;
import java.util.Properties;

import org.junit.BeforeClass;
import org.junit.Test;

/** The REST server with the filter in token mode, read from its hbase-site.xml. */
public class TokenModeFilterTest {
    @BeforeClass
    public static void startRest() throws Exception {
        Iam.startRest(CloudTableConfig.SECURITY_AUTHENTICATION_TOKEN, "true");
    }

    @Test
    public void tokenModePassesGoodTokensAndRefusesTheRest() throws Exception {
        String alice = Iam.IAM.issueToken("alice", "alice-password");
        assertTrue(call(tokenHeaders(alice, Iam.PROJECT_ID)).startsWith(ALLOWED));
        // Only the project id header is sent here, so this 401 covers a request that carries no
        // token at all.
        assertEquals("401 {\"error\":\"INVALID_TOKEN\"}", call(Collections.singletonMap("X-Auth-ProjectId", Iam.PROJECT_ID)));
        // A second issuer, apart from Iam.IAM, is built from its own properties with the same user
        // name and project id; the double braces make an anonymous Properties subclass whose
        // initializer sets them.
        IamService otherKey = new IamService(0, new Properties() {
            {
                setProperty("user.alice.password", "pw");
                setProperty("user.alice.project.id", Iam.PROJECT_ID);
            }
        });
        String forged = otherKey.issueToken("alice", "pw");
        otherKey.stop();
        // The token from that other issuer must be refused as invalid even though its user and
        // project id match.
        assertEquals("401 {\"error\":\"INVALID_TOKEN\"}", call(tokenHeaders(forged, Iam.PROJECT_ID)));
        String expired = Iam.IAM.issueToken("erin", "alice-password");
        assertEquals("401 {\"error\":\"INVALID_TOKEN\"}", call(tokenHeaders(expired, Iam.PROJECT_ID)));
        String carol = Iam.IAM.issueToken("carol", "carol-password");
        // Carol's token goes out with a project id other than Iam.PROJECT_ID, so the refusal is
        // the 403 for the mismatch rather than a 401.
        assertEquals("403 {\"error\":\"PROJECT_ID_NOT_MATCH_TOKEN\"}", call(tokenHeaders(carol, "other-project-id")));
        String bob = Iam.IAM.issueToken("bob", "bob-password");
        assertEquals("403 {\"error\":\"ACCOUNT_HAS_NO_PRIV\"}", call(tokenHeaders(bob, Iam.PROJECT_ID)));
    }
}
