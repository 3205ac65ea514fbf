/*
 * Encrypts a service password and secret key once with FMHadoopCryptAdapter under a crypt-home
 * directory in the test classes folder. It then checks that
 * IAMAuthRestUtil.getDecryptServerConfig, given either a Hadoop Configuration or plain Properties,
 * decrypts values when the encrypted flag is "true" and returns them untouched when it is "false".
 * It also checks that a value the adapter did not produce, under a "true" flag, raises
 * IllegalArgumentException. Finally it checks that AkSkValidatorImpl can be built from the
 * encrypted settings. The @BeforeClass step must run first, because conf() and the Properties
 * cases read the static home path and ciphertexts it fills in.
 */
package com.huawei.cloudtable.security;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import com.huawei.cloudtable.hbase.rest.Iam;
import com.huawei.cloudtable.hbase.rest.filter.token.utils.AkSkValidatorImpl;

import java.io.File;
import java.util.Properties;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.hbase.HBaseConfiguration;
import org.apache.hadoop.hbase.security.token.AKSKRequestInfo;
import org.apache.hadoop.hbase.security.token.IAMAuthRestUtil;
import org.apache.hadoop.hbase.security.token.web.AKSKWebTokenCommonUtil;
import org.junit.BeforeClass;
import org.junit.Test;

public class EncryptedServiceConfigTest {
    /**
     * The same home path goes to the adapter when encrypting and into every configuration handed
     * to decryption, so both sides point at one crypt-home directory.
     */
    private static final String HOME = "beetle.application.home.path";
    private static final String PASSWORD = "cloudtable.iam.service.password";
    private static final String SECRET = "cloudtable.iam.secretkey";
    private static final String ENCRYPTED = "cloudtable.iam.service.password.encrypted";
    private static String home;
    private static String encryptedPassword;
    private static String encryptedSecret;

    @BeforeClass
    public static void encrypt() throws Exception {
        // Resolves the root of the test classpath to a file-system path and appends crypt-home to
        // it.
        home = new File(EncryptedServiceConfigTest.class.getResource("/").toURI().getPath(), "crypt-home").getPath();
        Properties settings = new Properties();
        settings.setProperty(HOME, home);
        FMHadoopCryptAdapter adapter = new FMHadoopCryptAdapter(settings);
        encryptedPassword = adapter.encrypt("service-password");
        encryptedSecret = adapter.encrypt("service-secret-key");
    }

    private static Configuration conf(String encrypted, String password) {
        Configuration conf = HBaseConfiguration.create();
        // Points the IAM endpoint at the Iam.IAM stub's port on the loopback address.
        conf.set("cloudtable.rest.iam.endpoint", "http://127.0.0.1:" + Iam.IAM.getPort());
        conf.set(HOME, home);
        conf.set(ENCRYPTED, encrypted);
        conf.set(PASSWORD, password);
        // The secret follows the flag: with "true" it is the ciphertext from encrypt(), otherwise
        // the plain text, so both forms are expected to come out as "service-secret-key".
        conf.set(SECRET, "true".equals(encrypted) ? encryptedSecret : "service-secret-key");
        return conf;
    }

    @Test
    public void bothFormsDecryptEncryptedValuesAndKeepPlainOnes() {
        Properties decrypted = IAMAuthRestUtil.getDecryptServerConfig(conf("true", encryptedPassword));
        assertEquals("service-password", decrypted.getProperty(PASSWORD));
        assertEquals("service-secret-key", decrypted.getProperty(SECRET));
        assertEquals("service-password", IAMAuthRestUtil.getDecryptServerConfig(conf("false", "service-password"))
            .getProperty(PASSWORD));

        Properties properties = new Properties();
        properties.setProperty(HOME, home);
        properties.setProperty(ENCRYPTED, "true");
        properties.setProperty(PASSWORD, encryptedPassword);
        assertEquals("service-password", IAMAuthRestUtil.getDecryptServerConfig(properties).getProperty(PASSWORD));
        // With the flag at "false" the ciphertext is returned as it is, so the flag, not the look
        // of the value, decides whether decryption runs.
        properties.setProperty(ENCRYPTED, "false");
        properties.setProperty(PASSWORD, encryptedPassword);
        assertEquals(encryptedPassword, IAMAuthRestUtil.getDecryptServerConfig(properties).getProperty(PASSWORD));

        properties.setProperty(ENCRYPTED, "true");
        // A value the adapter never produced, set under a "true" flag.
        properties.setProperty(PASSWORD, "bm10GBBaH0dxaWPuaHQ7cTKhjHVrpXe=");
        try {
            IAMAuthRestUtil.getDecryptServerConfig(properties);
            fail();
        } catch (IllegalArgumentException e) {
            assertEquals("decrypt servicePassword faild.", e.getMessage());
        }
        try {
            // conf() still supplies the encrypted secret here, and the expected message names the
            // password, so this failure comes from the "garbage" password.
            IAMAuthRestUtil.getDecryptServerConfig(conf("true", "garbage"));
            fail();
        } catch (IllegalArgumentException e) {
            assertEquals("decrypt servicePassword faild.", e.getMessage());
        }
    }

    @Test
    public void akskValidationWorksWithEncryptedServiceSettings() {
        AkSkValidatorImpl validator = new AkSkValidatorImpl(conf("true", encryptedPassword));
        // createPassword builds the credential from the ak, sk and user name; the test expects
        // validateAkSk to return null for it with Iam.PROJECT_ID and request info carrying the
        // same ak and user.
        String password = AKSKWebTokenCommonUtil.createPassword("example-ak", "example-sk", "alice");
        assertNull(validator.validateAkSk(password, Iam.PROJECT_ID, new AKSKRequestInfo("example-ak", "alice")));
    }
}
