/*
 * Drives the extern WebappManager through the files it reads at fixed paths. FixedFiles saves each
 * file before the first write or delete and puts it back after each test. Each check then resets
 * the cached singletons, so getInstance parses the files again. setUp deletes every input first,
 * so a test sees defaults until it writes its own files.
 */
package com.welrivex.tests;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.welrivex.extern.frm.WebappManager;

import java.nio.file.Files;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashSet;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class ExternWebappManagerTest
{
    /**
     * The ServerIP line holds an address with a mask after a slash; the manager is expected to
     * report only the part before the slash.
     */
    private static final String SERVER_CFG = "/opt/ecm/ecminstall/miniosinstall/ServerCfg.cfg";

    /**
     * Holds quoted IP1 and IP2 entries; the test expects the net ip to come from IP2, not IP1.
     */
    private static final String SETUP_PARAM = "/etc/install/setupparam";

    private final FixedFiles files = new FixedFiles();

    @Before
    public void setUp() throws Exception
    {
        // Deleting, not leaving whatever the host has, makes the defaults below hold on any
        // machine; the old content is still restored in tearDown.
        for (String name : new String[] { "App-WebApp.properties", "distribute.properties", "tomcat_config.config" })
        {
            files.delete(FixedFiles.CONFIG + name);
        }
        files.delete(SERVER_CFG);
        files.delete(SETUP_PARAM);
    }

    @After
    public void tearDown() throws Exception
    {
        // Files go back before the singletons are dropped, so the next getInstance in another test
        // reads the restored files, not this test's.
        files.restore();
        FixedFiles.resetSingletons();
    }

    /**
     * Without the reset, getInstance would keep returning the instance built from the files of an
     * earlier step.
     */
    private WebappManager fresh() throws Exception
    {
        FixedFiles.resetSingletons();
        return WebappManager.getInstance();
    }

    /**
     * Turns on the distributed layout and supplies the tomcat records that decide each webapp's
     * folder and port.
     */
    private void distribute(String tomcatConfig) throws Exception
    {
        files.write(FixedFiles.CONFIG + "distribute.properties", "distribute=1\n");
        files.write(FixedFiles.CONFIG + "tomcat_config.config", tomcatConfig);
    }

    /**
     * With no App-WebApp.properties only app "0" exists, holding six webapps; the line
     * "7=home,report" adds app 7 beside it, and getApp maps a webapp back to its app, or to null
     * when no app lists it.
     */
    @Test
    public void knowsTheWebappAndItsApps() throws Exception
    {
        WebappManager manager = fresh();
        assertEquals("websvr-frm", manager.getCurrentWebapp());
        assertArrayEquals(new String[] { "0" }, manager.getApps());
        assertEquals(Arrays.asList("portal", "security", "install", "software", "hardware", "omecm"),
                Arrays.asList(manager.getWebApp("0")));

        files.write(FixedFiles.CONFIG + "App-WebApp.properties", "7=home,report\n");
        manager = fresh();
        assertEquals(new HashSet<String>(Arrays.asList("0", "7")), new HashSet<String>(Arrays.asList(manager.getApps())));
        assertArrayEquals(new String[] { "home", "report" }, manager.getWebApp("7"));
        assertEquals("7", manager.getApp("report"));
        assertEquals("0", manager.getApp("portal"));
        assertNull(manager.getApp("nothing"));
    }

    /**
     * With both files absent the ips come back as empty strings, not null.
     */
    @Test
    public void readsServerAddresses() throws Exception
    {
        WebappManager manager = fresh();
        assertEquals("", manager.getOmIp());
        assertEquals("", manager.getNetIp());

        files.write(SERVER_CFG, "ServerIP=127.0.0.5/255.0.0.0\n");
        files.write(SETUP_PARAM, "IP1=\"127.0.0.7\"\nIP2=\"127.0.0.6\"\n");
        manager = fresh();
        assertEquals("127.0.0.5", manager.getOmIp());
        assertEquals("127.0.0.6", manager.getNetIp());
    }

    /**
     * With distribute=0 every webapp lives under the shared webapps folder, is reached on port
     * 8443 and has no tomcat name. getUrl inserts "/ws" for portal but not for cas, and a path
     * with or without a leading slash gives one slash. A null webapp or path yields "".
     */
    @Test
    public void singleServerLayoutAndUrls() throws Exception
    {
        files.write(FixedFiles.CONFIG + "distribute.properties", "distribute=0\n");
        WebappManager manager = fresh();
        assertFalse(manager.isDistribute());
        assertEquals("/opt/webserver/webapps/portal", manager.getWebappPath("portal"));
        assertEquals("/opt/webserver/webapps/websvr-frm", manager.getWebappPathCurentWebapp());
        assertNull(manager.getTomcatnameCurentWebapp());

        assertEquals("https://localhost:8443/portal", manager.getWsHttpHeader("portal"));
        assertEquals("https://localhost:8443/portal/ws/a/b", manager.getUrl("portal", "a/b"));
        assertEquals("https://localhost:8443/cas/login", manager.getUrl("cas", "/login"));
        assertEquals("", manager.getUrl(null, "/login"));
        assertEquals("https://localhost:8443/websvr-frm", manager.getWsHttpHeaderCurentWebapp());
        assertEquals("https://localhost:8443/websvr-frm/ws/q", manager.getUrlCurentWebapp("/q"));
        assertEquals("", manager.getUrlCurentWebapp(null));
    }

    /**
     * Record t1 lists websvr-frm, manager, an empty name and report on port 9443. "broken;record"
     * has too few fields and is passed over, and t3, with no closing line break, is still read.
     */
    @Test
    public void distributedLayoutAndUrlsFollowTomcatConfig() throws Exception
    {
        distribute("t1;/opt/t1;127.0.0.1;a;9443;/opt/t1/webapps;websvr-frm,manager,,report;b;c\n"
                + "broken;record\n"
                + "t2;/opt/t2;127.0.0.1;a;8444;/opt/t2/webapps;cas;b;c\n"
                + "t3;/opt/t3;127.0.0.1;a;8445;/opt/t3/webapps;last;b;c");
        WebappManager manager = fresh();
        assertTrue(manager.isDistribute());
        assertEquals("t1", manager.getTomcatnameCurentWebapp());
        assertEquals("/opt/t1/webapps/websvr-frm", manager.getWebappPathCurentWebapp());
        assertEquals("/opt/t1/webapps/report", manager.getWebappPath("report"));

        assertEquals("https://localhost:9443/websvr-frm/ws/q", manager.getUrlCurentWebapp("q"));
        assertEquals("https://localhost:8444/cas/login", manager.getUrl("cas", "login"));
        assertEquals("https://localhost:9443/report/ws/x", manager.getUrl("report", "x"));
        // "manager" is skipped; the last record, with no closing line break, still counts
        assertEquals("https://localhost:8443/manager", manager.getWsHttpHeader("manager"));
        assertEquals("https://localhost:8445/last", manager.getWsHttpHeader("last"));

        // a webapp that tomcat_config does not list keeps the single-server path
        distribute("t2;/opt/t2;127.0.0.1;a;8444;/opt/t2/webapps;cas;b;c\n");
        manager = fresh();
        assertEquals("/opt/webserver/webapps/websvr-frm", manager.getWebappPathCurentWebapp());
    }

    /**
     * With no config written, report gets the default database name, host, port 1521, user, and a
     * schema named after the webapp; a blank or unknown webapp has no password.
     */
    @Test
    public void dbSettings() throws Exception
    {
        WebappManager manager = fresh();
        assertEquals("pt", manager.getDBName("report"));
        assertEquals("localhost", manager.getDBIP("report"));
        assertEquals("1521", manager.getDBPort("report"));
        assertEquals("webserver", manager.getDBUser("report"));
        assertEquals("report", manager.getSchema("report"));
        assertNull(manager.getDBPass(" "));
        assertNull(manager.getDBPass("no-such-webapp"));
    }

    /**
     * The password is stored as the Base64 of the plain text and read back decoded. In
     * single-server mode the file sits in the shared webapps folder. Once a tomcat record names a
     * temporary web path, it is read from that path.
     */
    @Test
    public void dbPassIsReadFromTheWebappsOwnFolder() throws Exception
    {
        String encoded = Base64.getEncoder().encodeToString("s3cret".getBytes("UTF-8"));
        files.write("/opt/webserver/webapps/report/WEB-INF/classes/jdbc.properties", "jdbc.password=" + encoded + "\n");
        assertEquals("s3cret", fresh().getDBPass("report"));

        String webpath = Files.createTempDirectory("webapps").toString();
        files.write(webpath + "/report/WEB-INF/classes/jdbc.properties", "jdbc.password=" + encoded + "\n");
        distribute("t1;/opt/t1;127.0.0.1;a;9443;" + webpath + ";report;b;c\n");
        assertEquals("s3cret", fresh().getDBPass("report"));
    }
}
