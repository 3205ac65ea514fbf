/*
 * Checks that a REST server started with the token security setting at "false" answers as allowed
 * both a request with no token and one whose token header holds an arbitrary string.
 */
package com.huawei.cloudtable.hbase.rest.filter;

import static com.huawei.cloudtable.hbase.rest.filter.RestTokenFilterTest.ALLOWED;
import static com.huawei.cloudtable.hbase.rest.filter.RestTokenFilterTest.call;
import static com.huawei.cloudtable.hbase.rest.filter.RestTokenFilterTest.tokenHeaders;
import static org.junit.Assert.assertTrue;

import com.huawei.cloudtable.hbase.rest.Iam;
import com.huawei.cloudtable.hbase.rest.filter.token.consts.CloudTableConfig;

import org.junit.BeforeClass;
import org.junit.Test;

/** A new REST server whose hbase-site.xml turns the IAM switch off. */
public class SwitchedOffFilterTest {
    @BeforeClass
    public static void startRest() throws Exception {
        // Because the start is class-level, every test method here shares this one server and its
        // setting.
        Iam.startRest(CloudTableConfig.SECURITY_AUTHENTICATION_TOKEN, "false");
    }

    @Test
    public void switchedOffFilterLetsRequestsPass() {
        String withoutToken = call(null);
        // The response text is the assertion message, so a failure shows the status and body the
        // server actually returned.
        assertTrue(withoutToken, withoutToken.startsWith(ALLOWED));
        String garbage = call(tokenHeaders("garbage", Iam.PROJECT_ID));
        assertTrue(garbage, garbage.startsWith(ALLOWED));
    }
}
