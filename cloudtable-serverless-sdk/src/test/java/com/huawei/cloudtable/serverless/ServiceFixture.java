/*
 * A JUnit class rule for the SDK tests. before() starts a ServerlessService with the fixed
 * project, keys and token, adds a log4j appender that copies root-logger output into a
 * StringWriter, and writes params.properties aimed at the service. after() undoes the first two.
 * Tests can rewrite the properties with writeParams and read what was logged with takeLog.
 */
package com.huawei.cloudtable.serverless;

import com.huawei.cloudtable.stubs.ServerlessService;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.io.StringWriter;
import java.util.Properties;

import org.apache.log4j.Logger;
import org.apache.log4j.SimpleLayout;
import org.apache.log4j.WriterAppender;
import org.junit.rules.ExternalResource;

/**
 * The serverless service stand-in on a free loopback port, the programs' params.properties pointing
 * at it (written where the test classpath finds it first), and what the programs log.
 */
public class ServiceFixture extends ExternalResource {
    public static final String PROJECT = "project-1";
    public static final String AK = "ak-1";
    public static final String SK = "sk-1";
    public static final String TOKEN = "token-1";

    public ServerlessService service;
    private final StringWriter log = new StringWriter();
    private WriterAppender appender;

    @Override
    protected void before() throws Exception {
        // Port 0 is passed, so host() asks the service for its port instead of using a fixed
        // number.
        service = new ServerlessService(0, PROJECT, AK, SK, TOKEN, null, null);
        appender = new WriterAppender(new SimpleLayout(), log);
        Logger.getRootLogger().addAppender(appender);
        // This must come after the service exists, because host() needs its port.
        writeParams("AKSK", SK, "false", host());
    }

    @Override
    protected void after() {
        // The appender is removed before the service stops, so later logging no longer lands in
        // this writer.
        Logger.getRootLogger().removeAppender(appender);
        service.stop();
    }

    public String host() {
        return "127.0.0.1:" + service.getPort();
    }

    /** What the programs logged since the last call. */
    public String takeLog() {
        String text = log.toString();
        // Emptying the buffer means the next call returns only text logged after this one.
        log.getBuffer().setLength(0);
        return text;
    }

    public void writeParams(String authType, String sk, String https, String host) throws Exception {
        Properties properties = new Properties();
        properties.setProperty("table", "t1");
        properties.setProperty("namespace", "ns1");
        properties.setProperty("columnfamily", "f1");
        properties.setProperty("host", host);
        properties.setProperty("projectid", PROJECT);
        properties.setProperty("https", https);
        properties.setProperty("authType", authType);
        properties.setProperty("ak", AK);
        properties.setProperty("sk", sk);
        properties.setProperty("token", TOKEN);
        // The file is written into the directory that the root resource resolves to, so that
        // resource must be a directory on disk and not a jar entry.
        File file = new File(ServiceFixture.class.getResource("/").toURI().getPath(), "params.properties");
        try (OutputStream out = new FileOutputStream(file)) {
            properties.store(out, null);
        }
    }
}
