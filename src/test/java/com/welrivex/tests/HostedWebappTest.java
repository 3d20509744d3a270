/*
 * Starts the webapp once for the class in Jetty on a free loopback port, with its config files
 * written through FixedFiles. It also starts an HTTPS page server whose self-made certificate
 * becomes the JVM trust store. The tests then check the locale filter, request language, the
 * schema-setting pool, the jdbc sync job, the HttpClientFactory pools and shutdown. They share the
 * static server, context, pages and the original jdbc text, and each test that edits
 * jdbc.properties writes the original back. Name order matters:
 * z_closingTheContextStopsSyncClientsAndPool stops the server and must run last.
 */
package com.welrivex.tests;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import com.welrivex.extern.frm.WebServerContext;
import com.welrivex.extern.frm.WebappManager;
import com.welrivex.frm.db.SchemaDataSource;
import com.welrivex.frm.util.HttpClientFactory;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.Collections;
import java.util.concurrent.ScheduledExecutorService;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.conn.ConnectionPoolTimeoutException;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.util.EntityUtils;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.servlet.ServletHolder;
import org.eclipse.jetty.webapp.WebAppContext;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.springframework.context.ApplicationContext;
import org.springframework.web.context.support.WebApplicationContextUtils;

/**
 * The webapp as web.xml and applicationContext.xml join it, in Jetty, over the PostgreSQL that
 * jdbc.properties names, with an HTTPS page on loopback whose certificate the JVM trusts.
 * Tests run by name: httpsClientsFetchPages is the first to use the 9443 client, and the last
 * closes the context.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class HostedWebappTest
{
    /**
     * The project's own jdbc.properties text, copied to the fixed path and used as the base for
     * maxActive edits; it keeps jdbc.maxActive=20, which the edits replace.
     */
    private static String JDBC;

    /**
     * One saver for the whole class, so every file touched by any test is restored once in
     * stopAll.
     */
    private static final FixedFiles FILES = new FixedFiles();

    private static Server server;

    private static ApplicationContext context;

    private static HttpsServer pages;

    @BeforeClass
    public static void startWebapp() throws Exception
    {
        JDBC = new String(Files.readAllBytes(Paths.get("src/main/resources/jdbc.properties")), StandardCharsets.UTF_8);
        // fr_FR here is the server language that the locale and language tests expect as the
        // default.
        FILES.write(FixedFiles.CONFIG + "webserver.properties", "locale=fr_FR\n");
        // With no distribute.properties the single-server layout applies, so jdbc.properties is
        // read from the fixed path written next.
        FILES.delete(FixedFiles.CONFIG + "distribute.properties");
        FILES.write(FixedFiles.JDBC, JDBC);
        // Singletons cached by earlier test classes are dropped, so the webapp builds them from
        // the files just written.
        FixedFiles.resetSingletons();
        // The pages start first so the trust store properties are set before the webapp and its
        // HTTPS clients come up; the JVM's default SSL context reads them when it is first built.
        startPages();

        // Port 0 lets the system pick a free port, which get() later reads back from the server
        // URI.
        server = new Server(new InetSocketAddress("127.0.0.1", 0));
        WebAppContext webapp = new WebAppContext("src/main/webapp", "/websvr-frm");
        // Parent-first loading makes the webapp use the test class path's classes.
        // context.getBean(SchemaDataSource.class) and the static resets then act on the same
        // classes that the webapp runs.
        webapp.setParentLoaderPriority(true);
        // a servlet that fails, behind LocaleFilter
        webapp.addServlet(new ServletHolder(new HttpServlet()
        {
            @Override
            protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws IOException
            {
                throw new IOException("broken");
            }
        }), "/broken");
        server.setHandler(webapp);
        server.start();
        // Fails at once if web.xml did not start a Spring root context.
        context = WebApplicationContextUtils.getRequiredWebApplicationContext(webapp.getServletContext());
    }

    /**
     * An HTTPS page on loopback, its certificate made by keytool and put in the trust store.
     */
    private static void startPages() throws Exception
    {
        // A fresh temporary folder, so no keystore from another run is picked up.
        File store = new File(Files.createTempDirectory("tls").toFile(), "localhost.p12");
        // The key's subject alternative names cover both localhost and the loopback ip, so host
        // checks pass for either name; it stays valid for two days.
        Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
                "-alias", "localhost", "-keyalg", "RSA", "-dname", "CN=localhost", "-ext",
                "SAN=dns:localhost,ip:127.0.0.1", "-validity", "2", "-storetype", "PKCS12", "-keystore",
                store.getPath(), "-storepass", "changeit").inheritIO().start();
        // keytool must exit with 0, or nothing below has a keystore to load.
        assertEquals(0, keytool.waitFor());
        // The same PKCS12 file serves as trust store, so clients in this JVM accept the
        // self-signed certificate that the page server presents.
        System.setProperty("javax.net.ssl.trustStore", store.getPath());
        System.setProperty("javax.net.ssl.trustStorePassword", "changeit");
        System.setProperty("javax.net.ssl.trustStoreType", "PKCS12");

        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(store))
        {
            keys.load(in, "changeit".toCharArray());
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keys, "changeit".toCharArray());
        SSLContext tls = SSLContext.getInstance("TLS");
        // Null trust managers and random source leave those to the defaults; the server only needs
        // to present its key.
        tls.init(kmf.getKeyManagers(), null, null);
        // Port 0 again picks a free port, and a backlog of 0 leaves the queue length to the
        // system.
        pages = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        pages.setHttpsConfigurator(new HttpsConfigurator(tls));
        pages.createContext("/page", exchange -> {
            // /page/from answers with the client's address
            String text = exchange.getRequestURI().getPath().endsWith("/from")
                    ? exchange.getRemoteAddress().getAddress().getHostAddress() : "hello";
            byte[] body = text.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        pages.start();
    }

    @AfterClass
    public static void stopAll() throws Exception
    {
        // The page server stops with no delay, and the files are restored before the singletons
        // are dropped, so later classes read the original files.
        server.stop();
        pages.stop(0);
        FILES.restore();
        FixedFiles.resetSingletons();
    }

    private static HttpURLConnection get(String path, String cookie) throws Exception
    {
        URL url = new URL("http", "127.0.0.1", server.getURI().getPort(), path);
        HttpURLConnection conn = (HttpURLConnection) url.openConnection();
        // Redirects are not followed, so the 302 and its Location header can be checked directly.
        conn.setInstanceFollowRedirects(false);
        if (cookie != null)
        {
            conn.setRequestProperty("Cookie", cookie);
        }
        // Sends the request now; for an error status getResponseCode returns the code instead of
        // throwing, so 404 and 500 can be asserted.
        conn.getResponseCode();
        return conn;
    }

    /**
     * A proxy request that answers only cookies, remote address and request URL; every other
     * method returns null. With no cookies it returns null, as a servlet container does.
     */
    private static HttpServletRequest request(Cookie... cookies)
    {
        return (HttpServletRequest) Proxy.newProxyInstance(HostedWebappTest.class.getClassLoader(),
                new Class<?>[] { HttpServletRequest.class }, (proxy, method, args) -> {
                    switch (method.getName())
                    {
                        case "getCookies":
                            return cookies.length == 0 ? null : cookies;
                        case "getRemoteAddr":
                            return "127.0.0.9";
                        case "getRequestURL":
                            return new StringBuffer("http://localhost/websvr-frm/index.htm");
                        default:
                            return null;
                    }
                });
    }

    /**
     * Returns the first column of the first row; the queries used each yield exactly one row.
     */
    private static String query(Connection conn, String sql) throws Exception
    {
        try (Statement st = conn.createStatement(); ResultSet rs = st.executeQuery(sql))
        {
            rs.next();
            return rs.getString(1);
        }
    }

    private static String fetch(HttpClient client) throws Exception
    {
        return fetch(client, "/page");
    }

    private static String fetch(HttpClient client, String path) throws Exception
    {
        // The host name is localhost, which the certificate names, and the port is the one the
        // page server was given.
        String url = "https://localhost:" + pages.getAddress().getPort() + path;
        return EntityUtils.toString(client.execute(new HttpGet(url)).getEntity());
    }

    /**
     * Reads a private field declared on the object's own class; inherited fields are not found.
     */
    private static Object field(Object owner, String name) throws Exception
    {
        Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }

    /**
     * No cookie redirects to the fr_FR page and sets a locale cookie. A locale cookie is used as
     * given, and any other cookie falls back to fr_FR; neither sets a cookie. A subfolder is kept
     * in the redirect. Paths outside help/locale, or not ending in .htm, pass through to a 404,
     * and a servlet failure behind the filter still gives 500.
     */
    @Test
    public void localeFilterRedirectsHelpPages() throws Exception
    {
        HttpURLConnection conn = get("/websvr-frm/help/locale/help.htm", null);
        assertEquals(302, conn.getResponseCode());
        assertTrue(conn.getHeaderField("Location").endsWith("/websvr-frm/help/res/help_fr_FR.htm"));
        assertTrue(conn.getHeaderField("Set-Cookie").startsWith("locale=fr_FR;"));

        conn = get("/websvr-frm/help/locale/help.htm", "locale=zh_CN");
        assertTrue(conn.getHeaderField("Location").endsWith("/websvr-frm/help/res/help_zh_CN.htm"));
        assertNull(conn.getHeaderField("Set-Cookie"));
        conn = get("/websvr-frm/help/locale/sub/help.htm", "JSESSIONID=1");
        assertTrue(conn.getHeaderField("Location").endsWith("/websvr-frm/help/res/sub/help_fr_FR.htm"));
        assertNull(conn.getHeaderField("Set-Cookie"));

        assertEquals(404, get("/websvr-frm/help/index.htm", "locale=zh_CN").getResponseCode());
        assertEquals(404, get("/websvr-frm/help/locale/help", "locale=zh_CN").getResponseCode());
        assertEquals(404, get("/websvr-frm/help/locale/v1.0/help", "locale=zh_CN").getResponseCode());
        assertEquals(500, get("/websvr-frm/broken", "locale=zh_CN").getResponseCode());
    }

    @Test
    public void serverAndRequestLanguage() throws Exception
    {
        WebServerContext server = WebServerContext.getInstance();
        assertEquals("fr_FR", server.getLanguage());
        // The locale cookie is found among other cookies; with no cookies at all the server
        // language is used.
        assertEquals("ja_JP", server.getRequestLanguage(request(new Cookie("a", "1"), new Cookie("locale", "ja_JP"))));
        assertEquals("fr_FR", server.getRequestLanguage(request()));

        // The appender is attached only around this one call and removed in finally, so a failing
        // assertion leaves no appender behind.
        LogCapture capture = LogCapture.attach();
        try
        {
            assertEquals("fr_FR", server.getRequestLanguage(request(new Cookie("sid", "s3cret"))));
        }
        finally
        {
            capture.detach();
        }
        // The log line names the cookies the request carried but not their values.
        assertTrue(capture.contains("host:127.0.0.9, cookie:sid;, return default:fr_FR"));
        assertFalse(capture.contains("s3cret"));
    }

    /**
     * The webapp's pool logs in as webserver and sets search_path to the quoted webapp name. On a
     * pool built by hand, a password that does not decrypt is stored as null. The encrypted value
     * that follows must decrypt to a password the database accepts, or the connection would not
     * open. A schema named Oracle leaves the default search_path.
     */
    @Test
    public void poolLogsInAndSetsTheSchema() throws Exception
    {
        SchemaDataSource dataSource = context.getBean(SchemaDataSource.class);
        try (Connection conn = dataSource.getConnection())
        {
            assertEquals("webserver", query(conn, "select current_user"));
            assertEquals("\"websvr-frm\"", query(conn, "show search_path"));
        }

        SchemaDataSource oracle = new SchemaDataSource();
        oracle.setDriverClassName("org.postgresql.Driver");
        oracle.setUrl(dataSource.getUrl());
        oracle.setUsername(dataSource.getUsername());
        oracle.setPassword("not AES");
        assertNull(oracle.getPassword());
        oracle.setPassword("6cNsbbosFsfT49FaCd0OFu==");
        oracle.setSchema("Oracle");
        try (Connection conn = oracle.getConnection())
        {
            assertEquals("\"$user\", public", query(conn, "show search_path"));
        }
    }

    @Test
    public void syncSetsThePoolFromJdbcProperties() throws Exception
    {
        // started with the context; its first run is 3 minutes away, so the test runs it
        Object sync = context.getBean("frmSynJdbcProperties");
        assertFalse(((ScheduledExecutorService) field(sync, "maxActiveScheduledPool")).isShutdown());
        // The sync method is private, so it is called by reflection instead of waiting for the
        // scheduler.
        Method run = sync.getClass().getDeclaredMethod("synDBMaxActive");
        run.setAccessible(true);
        SchemaDataSource dataSource = context.getBean(SchemaDataSource.class);
        FILES.write(FixedFiles.JDBC, JDBC.replace("jdbc.maxActive=20", "jdbc.maxActive=37"));
        run.invoke(sync);
        // A maxActive of 37 in the file reaches the live pool after one run.
        assertEquals(37, dataSource.getMaxActive());

        // Zero, 301 and a non-number are each refused, and the pool keeps 37.
        for (String refused : new String[] { "0", "301", "many" })
        {
            FILES.write(FixedFiles.JDBC, JDBC.replace("jdbc.maxActive=20", "jdbc.maxActive=" + refused));
            run.invoke(sync);
            assertEquals(37, dataSource.getMaxActive());
        }
        // Only the file is restored; the pool keeps 37 until the next sync run.
        FILES.write(FixedFiles.JDBC, JDBC);
    }

    @Test
    public void setJdbcMaxActiveRewritesFileAndPool() throws Exception
    {
        WebappManager manager = WebappManager.getInstance();
        // A return of 0 means the file line and the pool were both changed to 42.
        assertEquals(0, manager.setJdbcMaxActive(42));
        assertTrue(new String(Files.readAllBytes(Paths.get(FixedFiles.JDBC)), "UTF-8").contains("\njdbc.maxActive=42\n"));
        assertEquals("42", manager.getJdbcMaxActive());
        assertEquals(42, manager.getDBMaxActive());

        // Out-of-range values give -1 and leave both the file and the pool at 42.
        assertEquals(-1, manager.setJdbcMaxActive(301));
        assertEquals(-1, manager.setDBMaxActive(0));
        assertEquals("42", manager.getJdbcMaxActive());
        assertEquals(42, manager.getDBMaxActive());

        try (Connection conn = manager.getDataSource().getConnection())
        {
            // The borrowed connection counts as active and stops counting once it is closed.
            assertEquals(1, manager.getDBNumActive());
        }
        assertEquals(0, manager.getDBNumActive());
        FILES.write(FixedFiles.JDBC, JDBC);
    }

    @Test
    public void httpsClientsFetchPages() throws Exception
    {
        // 9443 set before its first use
        HttpClientFactory.configTimeout(9443, 500);
        // The per-port timeout holds 500 ms; limitsReachTheLivePools depends on it and runs later
        // by name.
        assertEquals(500, HttpClientFactory.fetchTimeout(9443));

        assertEquals("hello", fetch(HttpClientFactory.getHttpClient()));
        assertEquals("hello", fetch(HttpClientFactory.getHttpClient(9443)));
        // A client made for a local address connects from that address, as /page/from shows by
        // echoing the caller's address.
        assertEquals("hello", fetch(HttpClientFactory.getHttpClient("127.0.0.1")));
        assertEquals("127.0.0.1", fetch(HttpClientFactory.getHttpClient("127.0.0.1"), "/page/from"));
        assertEquals("127.0.0.2", fetch(HttpClientFactory.getHttpClient("127.0.0.2"), "/page/from"));
    }

    @Test
    public void limitsReachTheLivePools() throws Exception
    {
        // Holding one response unread keeps its connection leased. With a limit of one per route,
        // the second fetch waits out the 500 ms set in httpsClientsFetchPages.
        HttpClient client = HttpClientFactory.getHttpClient(9443);
        HttpClientFactory.setMaxConnectionsPerRoute(9443, 1);
        HttpResponse held = client.execute(new HttpGet("https://localhost:" + pages.getAddress().getPort() + "/page"));
        try
        {
            fetch(client);
            fail("a second connection on a route limited to one");
        }
        catch (ConnectionPoolTimeoutException e)
        {
            // waited 500 ms for the pool
        }
        // Consuming the entity returns the held connection, and the limit goes back to 50 for the
        // tests that follow.
        EntityUtils.consume(held.getEntity());
        HttpClientFactory.setMaxConnectionsPerRoute(9443, 50);

        HttpClientFactory.setMaxTotalConnections(120);
        // The new total reaches the live connection manager of the default client, not only a
        // stored setting.
        assertEquals(120, ((ThreadSafeClientConnManager) HttpClientFactory.getHttpClient().getConnectionManager()).getMaxTotal());
        HttpClientFactory.setMaxTotalConnections(200);
    }

    /**
     * Zero and negative values are ignored, so the defaults 200, 50 and 60000 remain. Settings for
     * port 8080, which has no client, are not stored and read back as -1. Port 8443 answers with
     * the default values.
     */
    @Test
    public void poolAndTimeoutSettingRules()
    {
        // The 9443 client is created first, so the per-port settings below have a pool to apply
        // to.
        HttpClientFactory.getHttpClient(9443);
        HttpClientFactory.setMaxTotalConnections(0);
        assertEquals(200, HttpClientFactory.getMaxTotalConnections());
        HttpClientFactory.setMaxTotalConnections(9443, 7);
        assertEquals(7, HttpClientFactory.getMaxTotalConnections(9443));
        HttpClientFactory.setMaxTotalConnections(8080, 7);
        assertEquals(-1, HttpClientFactory.getMaxTotalConnections(8080));
        assertEquals(200, HttpClientFactory.getMaxTotalConnections(8443));

        HttpClientFactory.setMaxConnectionsPerRoute(-1);
        assertEquals(50, HttpClientFactory.getMaxConnectionsPerRoute());
        HttpClientFactory.setMaxConnectionsPerRoute(9443, 9);
        assertEquals(9, HttpClientFactory.getMaxConnectionsPerRoute(9443));

        HttpClientFactory.configTimeout(9443, 500);
        assertEquals(500, HttpClientFactory.fetchTimeout(9443));
        HttpClientFactory.configTimeout(-1);
        assertEquals(60000, HttpClientFactory.fetchTimeout());
        HttpClientFactory.configSoTimeout(8080, 5);
        assertEquals(-1, HttpClientFactory.fetchSoTimeout(8080));
        assertEquals(60000, HttpClientFactory.fetchSoTimeout(8443));
        // Setting 8443 changes the default client, as both its getter and its live params show.
        HttpClientFactory.configConnectionTimeout(8443, 3000);
        assertEquals(3000, HttpClientFactory.fetchConnectionTimeout());
        assertEquals(3000, HttpConnectionParams.getConnectionTimeout(HttpClientFactory.getHttpClient().getParams()));
        HttpClientFactory.setMaxConnectionsPerRoute(9443, 50);
    }

    /**
     * Named with z_ so that NAME_ASCENDING runs it after every test that uses the live context.
     */
    @Test
    public void z_closingTheContextStopsSyncClientsAndPool() throws Exception
    {
        ScheduledExecutorService scheduler = (ScheduledExecutorService) field(context.getBean("frmSynJdbcProperties"),
                "maxActiveScheduledPool");
        ScheduledExecutorService sweeper = (ScheduledExecutorService) field(context.getBean(HttpClientFactory.class),
                "scheduledPool");
        SchemaDataSource dataSource = context.getBean(SchemaDataSource.class);
        // Stopping Jetty closes the Spring context. This shuts the sync scheduler and the idle
        // sweeper, closes the pool and deregisters the PostgreSQL driver, and every client then
        // throws IllegalStateException.
        server.stop();

        assertTrue(scheduler.isShutdown());
        assertTrue(sweeper.isShutdown());
        assertTrue(dataSource.isClosed());
        for (java.sql.Driver driver : Collections.list(DriverManager.getDrivers()))
        {
            assertFalse(driver instanceof org.postgresql.Driver);
        }
        for (HttpClient client : new HttpClient[] { HttpClientFactory.getHttpClient(),
                HttpClientFactory.getHttpClient(9443), HttpClientFactory.getHttpClient("127.0.0.2") })
        {
            try
            {
                fetch(client);
                fail("a pool is still open");
            }
            catch (IllegalStateException e)
            {
                // pool shut down
            }
        }
    }
}
