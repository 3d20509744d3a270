/*
 * Tests the PropertiesUtil singleton. A path is read from disk, and a bare name is found on the
 * classpath. After the first read a file's values are cached, so rewriting it changes nothing.
 * Null, an empty key or a missing file give null. The web server name comes from a fixed config
 * path.
 */
package com.welrivex.tests;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.welrivex.frm.util.PropertiesUtil;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.After;
import org.junit.Test;

public class PropertiesUtilTest
{
    private static final String SERVER_CFG = "/ecmramfs/common/servercfg.shared/servercfg.cfg";

    private final FixedFiles files = new FixedFiles();

    @After
    public void tearDown() throws Exception
    {
        // JUnit runs this after every test, even a failing one.
        files.restore();
    }

    @Test
    public void readsFromDiskElseClasspathAndCaches() throws Exception
    {
        Path file = Files.createTempFile("frm", ".properties");
        Files.write(file, "key=one\n".getBytes("UTF-8"));
        PropertiesUtil util = PropertiesUtil.getInstance();
        assertEquals("one", util.getPropertyValue(file.toString(), "key"));
        Files.write(file, "key=two\n".getBytes("UTF-8"));
        // The file now says "two", but the cached first read still answers.
        assertEquals("one", util.getPropertyValue(file.toString(), "key"));

        assertEquals("org.apache.log4j.ConsoleAppender", util.getPropertyValue("log4j.properties", "log4j.appender.console"));
        assertNull(util.getPropertyValue(file.toString(), ""));
        assertNull(util.getPropertyValue(null, "key"));
        assertNull(util.getPropertyValue("/no/such/file.properties", "key"));
    }

    @Test
    public void webServerNameIsEmptyUntilTheFileExists() throws Exception
    {
        // Deleting first makes the empty result independent of the machine the test runs on.
        files.delete(SERVER_CFG);
        assertEquals("", PropertiesUtil.getInstance().getWebServerName());
        files.write(SERVER_CFG, "ServerName=ws01\n");
        assertEquals("ws01", PropertiesUtil.getInstance().getWebServerName());
    }
}
