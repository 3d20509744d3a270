package com.welrivex.frm.util;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import javax.annotation.PreDestroy;
import javax.net.ssl.SSLContext;

import org.apache.commons.httpclient.MultiThreadedHttpConnectionManager;
import org.apache.http.HttpVersion;
import org.apache.http.client.HttpClient;
import org.apache.http.conn.params.ConnManagerParams;
import org.apache.http.conn.params.ConnPerRouteBean;
import org.apache.http.conn.params.ConnRoutePNames;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.springframework.stereotype.Service;

@Service
public class HttpClientFactory {
	private static final int HTTPS_PORT_8443 = 8443;
	
	private static final int HTTPS_PORT_9443 = 9443;
	
	/**
	 * 200 in total with at most 50 per route, so at least 4 distinct routes are needed to fill
	 * this pool.
	 */
	private static final int MAX_TOTAL_CONNECTIONS_8443 = 200;

	private static final int MAX_ROUTE_CONNECTIONS_8443 = 50;

	/**
	 * 100 in total with 50 per route, so two routes can fill this pool.
	 */
	private static final int MAX_TOTAL_CONNECTIONS_9443 = 100;

	private static final int MAX_ROUTE_CONNECTIONS_9443 = 50;

	/**
	 * All three timeouts are in milliseconds: 60000 is 60 s.
	 */
	private static final int WAIT_TIMEOUT = 60000;

	private static final int CONNECT_TIMEOUT = 60000;

	private static final int READ_TIMEOUT = 60000;

	/**
	 * This is the delay in seconds between idle-connection sweeps.
	 */
	private static final int CLOSE_IDLE_PERIOD = 15;

	/**
	 * In seconds, the idle age at which a sweep closes a pooled connection.
	 */
	private static final int CLOSE_IDLE_TIME = 10;

	private static final Log4jUtil logger = Log4jUtil.getLogger(HttpClientFactory.class.getName());

	private static HttpParams httpParams8443;

	private static ThreadSafeClientConnManager connectionManager8443;

	private static HttpParams httpParams9443;

	private static ThreadSafeClientConnManager connectionManager9443;

	private static HttpClient httpClient8443;

	/**
	 * One client a local address, each on a pool of its own; the sweep and destroy go through
	 * connectionManagersIP8443.
	 */
	private static Map<String, HttpClient> httpClientIP8443 = new HashMap<String, HttpClient>();

	private static List<ThreadSafeClientConnManager> connectionManagersIP8443 = new CopyOnWriteArrayList<ThreadSafeClientConnManager>();

	private static HttpClient httpClient9443;

	private ScheduledExecutorService scheduledPool = null;

	/**
	 * constructor
	 */
	public HttpClientFactory() {
		// init8443 logs its own checked exceptions, so this catch only stops a runtime failure
		// from breaking bean creation. The scheduler still starts, and getHttpClient() calls
		// init8443 again while the client is null.
		try {
			init8443();
		} catch (Exception e) {
			logger.error("[websvr-frm] httpclient8443 init error!" + e.toString());
		}
		
		scheduledPool = Executors.newSingleThreadScheduledExecutor();
		// This sweeps the pools every 15 s, first after 15 s. With a fixed delay a slow sweep
		// never overlaps the next one. With the 10 s idle limit a connection can sit idle for
		// almost 25 s: idle from 6 s, it is kept at the 15 s sweep with 9 s idle and closed at the
		// 30 s sweep with 24 s idle.
		scheduledPool.scheduleWithFixedDelay(new ScheduleCheckRunnable(), CLOSE_IDLE_PERIOD, CLOSE_IDLE_PERIOD, TimeUnit.SECONDS);
	}

	@PreDestroy
	public void destroy() {
		// Each resource is released in its own try, so a failure in one still lets the rest shut
		// down.
		try {
			if (null != connectionManager8443) {
				connectionManager8443.shutdown();
			}
		} catch (Exception e) {
			logger.error("[websvr-frm] connectionManager8443 shutdown error!" + e.toString());
		}
		try {
			if (null != connectionManager9443) {
				connectionManager9443.shutdown();
			}
		} catch (Exception e) {
			logger.error("[websvr-frm] connectionManager9443 shutdown error!" + e.toString());
		}
		try {
			for (ThreadSafeClientConnManager connectionManagerIP8443 : connectionManagersIP8443) {
				connectionManagerIP8443.shutdown();
			}
		} catch (Exception e) {
			logger.error("[websvr-frm] connectionManagerIP8443 shutdown error!" + e.toString());
		}
		try {
			if (null != scheduledPool) {
				// shutdown does not wait. By default periodic tasks are dropped on shutdown, so no
				// new sweep starts after this, though one already running finishes.
				scheduledPool.shutdown();
			}
		} catch (Exception e) {
			logger.error("[websvr-frm] scheduledPool shutdown error!" + e.toString());
		}
		try {
			// This static call shuts down every commons-httpclient 3
			// MultiThreadedHttpConnectionManager in the JVM. This class creates none itself.
			MultiThreadedHttpConnectionManager.shutdownAll();
		} catch (Exception e) {
			logger.error("[websvr-frm] MultiThreadedHttpConnectionManager shutdown error!" + e.toString());
		}
	}

	/**
	 * Init 8443 http
	 */
	public static synchronized void init8443() {
		// These init methods are synchronized on the class, so two of them never interleave writes
		// to the static fields. Each call builds a new registry, params object and pool and
		// assigns them to the static fields.
		try {
			SchemeRegistry registry8443 = new SchemeRegistry();

			SSLContext sslcontext8443 = SSLContext.getInstance("TLS");

			// Null arguments select the JVM default key managers, trust managers and random
			// source, so server certificates are checked against the default trust store.
			sslcontext8443.init(null, null, null);
			SSLSocketFactory sslsf8443 = new SSLSocketFactory(sslcontext8443);
			sslsf8443.setHostnameVerifier(SSLSocketFactory.BROWSER_COMPATIBLE_HOSTNAME_VERIFIER);
			// Only "https" is registered, so this client has no scheme for plain http URLs. 8443
			// is the default port used when an https URL names none; a URL with an explicit port
			// uses that port.
			registry8443.register(new Scheme("https", sslsf8443, HTTPS_PORT_8443));

			httpParams8443 = new BasicHttpParams();

			// default params
			HttpProtocolParams.setVersion(httpParams8443, HttpVersion.HTTP_1_1);
			HttpProtocolParams.setContentCharset(httpParams8443, "UTF-8");
			HttpProtocolParams.setUserAgent(httpParams8443, "Mozilla/4.0");

			// Maximum total connection for the connection manager
			ConnManagerParams.setMaxTotalConnections(httpParams8443, MAX_TOTAL_CONNECTIONS_8443);
			// Set the timeout for getting the connection from the connection
			// manager
			ConnManagerParams.setTimeout(httpParams8443, WAIT_TIMEOUT);

			/* Maximum connection number */
			ConnPerRouteBean connPerRoute8443 = new ConnPerRouteBean(MAX_ROUTE_CONNECTIONS_8443);
			ConnManagerParams.setMaxConnectionsPerRoute(httpParams8443, connPerRoute8443);
			/* Timeout value of establishing connection */
			HttpConnectionParams.setConnectionTimeout(httpParams8443, CONNECT_TIMEOUT);
			/* Timeout value of reading HTTP data packets */
			HttpConnectionParams.setSoTimeout(httpParams8443, READ_TIMEOUT);

			// This turns off the check that reads from a pooled connection before reusing it,
			// saving that read on every request. Dead connections then leave the pool only through
			// ScheduleCheckRunnable, so a request can still get a connection the server closed
			// since the last sweep.
			httpParams8443.setBooleanParameter("http.connection.stalecheck", false);
			connectionManager8443 = new ThreadSafeClientConnManager(httpParams8443, registry8443);
			httpClient8443 = new DefaultHttpClient(connectionManager8443, httpParams8443);
		} catch (KeyManagementException e) {
			logger.error("[websvr-frm] httpclient8443 init error!" + e.toString());
		} catch (NoSuchAlgorithmException e) {
			logger.error("[websvr-frm] httpclient8443 init error!" + e.toString());
		}
	}
	
	
	/**
	 * Init 8443 http bound to the given local address, on params and a pool of its own, so the
	 * 8443 client, its params and its pool stay as they are
	 */
	public static synchronized void initIP8443(String ipAddr) {
		try {
			SchemeRegistry registry8443 = new SchemeRegistry();

			SSLContext sslcontext8443 = SSLContext.getInstance("TLS");

			sslcontext8443.init(null, null, null);
			SSLSocketFactory sslsf8443 = new SSLSocketFactory(sslcontext8443);
			sslsf8443.setHostnameVerifier(SSLSocketFactory.BROWSER_COMPATIBLE_HOSTNAME_VERIFIER);
			registry8443.register(new Scheme("https", sslsf8443, HTTPS_PORT_8443));

			HttpParams httpParamsIP8443 = new BasicHttpParams();

			// default params
			HttpProtocolParams.setVersion(httpParamsIP8443, HttpVersion.HTTP_1_1);
			HttpProtocolParams.setContentCharset(httpParamsIP8443, "UTF-8");
			HttpProtocolParams.setUserAgent(httpParamsIP8443, "Mozilla/4.0");

			// Maximum total connection for the connection manager
			ConnManagerParams.setMaxTotalConnections(httpParamsIP8443, MAX_TOTAL_CONNECTIONS_8443);
			// Set the timeout for getting the connection from the connection
			// manager
			ConnManagerParams.setTimeout(httpParamsIP8443, WAIT_TIMEOUT);

			/* Maximum connection number */
			ConnPerRouteBean connPerRoute8443 = new ConnPerRouteBean(MAX_ROUTE_CONNECTIONS_8443);
			ConnManagerParams.setMaxConnectionsPerRoute(httpParamsIP8443, connPerRoute8443);
			/* Timeout value of establishing connection */
			HttpConnectionParams.setConnectionTimeout(httpParamsIP8443, CONNECT_TIMEOUT);
			/* Timeout value of reading HTTP data packets */
			HttpConnectionParams.setSoTimeout(httpParamsIP8443, READ_TIMEOUT);

			httpParamsIP8443.setBooleanParameter("http.connection.stalecheck", false);
			ThreadSafeClientConnManager connectionManagerIP8443 = new ThreadSafeClientConnManager(httpParamsIP8443, registry8443);
			connectionManagersIP8443.add(connectionManagerIP8443);
			
			// This client is built on the pool and params created just above; the local address is
			// set on its params below.
			HttpClient client = new DefaultHttpClient(connectionManagerIP8443, httpParamsIP8443);
			httpClientIP8443.put(ipAddr, client);
			
			try {
				// If ipAddr cannot be resolved the error is only logged. The client is already in
				// httpClientIP8443, so it is returned without a bound local address.
				client.getParams().setParameter(ConnRoutePNames.LOCAL_ADDRESS, InetAddress.getByName(ipAddr));
			} catch (UnknownHostException e) {
				logger.error("[websvr-frm] httpclientIP8443 init error!" + e.toString());
			}
		} catch (KeyManagementException e) {
			logger.error("[websvr-frm] httpclient8443 init error!" + e.toString());
		} catch (NoSuchAlgorithmException e) {
			logger.error("[websvr-frm] httpclient8443 init error!" + e.toString());
		}
	}

	/**
	 * Init 9443 http
	 */
	public static synchronized void init9443() {
		try {
			SchemeRegistry registry9443 = new SchemeRegistry();

			SSLContext sslcontext9443 = SSLContext.getInstance("TLS");

			sslcontext9443.init(null, null, null);
			SSLSocketFactory sslsf9443 = new SSLSocketFactory(sslcontext9443);
			sslsf9443.setHostnameVerifier(SSLSocketFactory.BROWSER_COMPATIBLE_HOSTNAME_VERIFIER);
			registry9443.register(new Scheme("https", sslsf9443, HTTPS_PORT_9443));

			httpParams9443 = new BasicHttpParams();

			// default params
			HttpProtocolParams.setVersion(httpParams9443, HttpVersion.HTTP_1_1);
			HttpProtocolParams.setContentCharset(httpParams9443, "UTF-8");
			HttpProtocolParams.setUserAgent(httpParams9443, "Mozilla/4.0");

			// Maximum total connection for the connection manager
			ConnManagerParams.setMaxTotalConnections(httpParams9443, MAX_TOTAL_CONNECTIONS_9443);
			// Set the timeout for getting the connection from the connection
			// manager
			ConnManagerParams.setTimeout(httpParams9443, WAIT_TIMEOUT);

			/* Maximum connection number */
			ConnPerRouteBean connPerRoute9443 = new ConnPerRouteBean(MAX_ROUTE_CONNECTIONS_9443);
			ConnManagerParams.setMaxConnectionsPerRoute(httpParams9443, connPerRoute9443);
			/* Timeout value of establishing connection */
			HttpConnectionParams.setConnectionTimeout(httpParams9443, CONNECT_TIMEOUT);
			/* Timeout value of reading HTTP data packets */
			HttpConnectionParams.setSoTimeout(httpParams9443, READ_TIMEOUT);

			httpParams9443.setBooleanParameter("http.connection.stalecheck", false);
			connectionManager9443 = new ThreadSafeClientConnManager(httpParams9443, registry9443);
			httpClient9443 = new DefaultHttpClient(connectionManager9443, httpParams9443);
		} catch (KeyManagementException e) {
			logger.error("[websvr-frm] httpclient9443 init error!" + e.toString());
		} catch (NoSuchAlgorithmException e) {
			logger.error("[websvr-frm] httpclient9443 init error!" + e.toString());
		}
	}

	/**
	 * Get 8443 HttpClient public method
	 *
	 * @return
	 */
	public static HttpClient getHttpClient() {
		// The client is built on first use, or again if an earlier init failed and left it null.
		if (httpClient8443 == null) {
			init8443();
		}
		return httpClient8443;
	}
	
	/**
	 * Get 8443 HttpClient bound to a local address, public method
	 *
	 * @return
	 */
	public static synchronized HttpClient getHttpClient(String ipAddr) {
		if (!httpClientIP8443.containsKey(ipAddr)) {
			initIP8443(ipAddr);
		}
		return httpClientIP8443.get(ipAddr);
	}

	/**
	 * Get HttpClient public method
	 *
	 * @param port int, 9443: 9443 client; other: 8443 client
	 * @return HttpClient
	 */
	public static HttpClient getHttpClient(int port) {
		// Only 9443 selects the 9443 client; every other value returns the 8443 client.
		if (port == HTTPS_PORT_9443) {
			if (httpClient9443 == null) {
				init9443();
			}
			return httpClient9443;
		} 
		// get 8443
		if (httpClient8443 == null) {
			init8443();
		}
		return httpClient8443;
	}

	// httpclient connections config operation begin**********
	/**
   * @Title: setMaxTotalConnections
   * @Description: set maxTotalConnections value
   * @param number
   */
  public static void setMaxTotalConnections(int number) {
    // Zero and negative values are rejected and logged. The value is written into httpParams8443,
    // the object the 8443 client and pool were built from, and into the live pool, which read it
    // only once.
    if (number <= 0) {
      logger.error("[websvr-frm] maxTotalConnections number is errror");
      return;
    }
    ConnManagerParams.setMaxTotalConnections(httpParams8443, number);
    connectionManager8443.setMaxTotal(number);
    logger.info("[websvr-frm] setMaxTotalConnections value is " + number);
  }

  /**
   * @Title: getMaxTotalConnections
   * @Description: get maxTotalConnections value
   * @return
   */
  public static int getMaxTotalConnections() {
    // -1 means httpParams8443 has not been built yet. It cannot be mistaken for a set value,
    // because the setter rejects anything below 1.
    int result = -1;
    if (httpParams8443 == null) {
      logger.error("[websvr-frm] httpParams8443 is null");
      return result;
    }
    result = ConnManagerParams.getMaxTotalConnections(httpParams8443);
    logger.info("[websvr-frm] getMaxTotalConnections value is " + result);
    return result;
  }

	/**
	 * @Title: setMaxTotalConnections
	 * @Description: set maxTotalConnections value
	 * @param number
	 */
	public static void setMaxTotalConnections(int port, int number) {
	  if (number <= 0) {
	    logger.error("[websvr-frm] maxTotalConnections number is errror");
	    return;
	  }
		// Only exactly 8443 or 9443 is accepted; any other port is logged and nothing changes.
		if (port == HTTPS_PORT_8443) {
			ConnManagerParams.setMaxTotalConnections(httpParams8443, number);
			connectionManager8443.setMaxTotal(number);
			logger.info("[websvr-frm] setMaxTotalConnections httpParams8443 value is " + number);
		} else if (port == HTTPS_PORT_9443) {
			// The 9443 client, its params and its pool are built on first use.
			getHttpClient(HTTPS_PORT_9443);
			ConnManagerParams.setMaxTotalConnections(httpParams9443, number);
			connectionManager9443.setMaxTotal(number);
			logger.info("[websvr-frm] setMaxTotalConnections httpParams9443 value is " + number);
		} else {
			logger.error("[websvr-frm] port is invalid!");
		}
	}

	/**
	 * @Title: getMaxTotalConnections
	 * @Description: get maxTotalConnections value
	 * @return
	 */
	public static int getMaxTotalConnections(int port) {
		// -1 is returned for an unknown port or for params that have not been built.
		int result = -1;
		if (port == HTTPS_PORT_8443) {
			if (httpParams8443 == null) {
        logger.error("[websvr-frm] httpParams8443 is null");
        return result;
      }
			result = ConnManagerParams.getMaxTotalConnections(httpParams8443);
			logger.info("[websvr-frm] setMaxTotalConnections httpParams8443 value is " + result);
		} else if (port == HTTPS_PORT_9443) {
			if (httpParams9443 == null) {
        logger.error("[websvr-frm] httpParams9443 is null");
        return result;
      }
			result = ConnManagerParams.getMaxTotalConnections(httpParams9443);
			logger.info("[websvr-frm] setMaxTotalConnections httpParams9443 value is " + result);
		} else {
			logger.error("[websvr-frm] port is invalid!");
		}
		logger.info("[websvr-frm] getMaxTotalConnections value is " + result);
		return result;
	}

	/**
	 * @Title: setMaxConnectionsPerRoute
	 * @Description: set maxConnectionsPerRoute value
	 * @param number
	 */
	public static void setMaxConnectionsPerRoute(int number) {
	  // As with the total limit, zero and negative values are rejected: a route needs at least one.
	  if (number <= 0) {
      logger.error("[websvr-frm] maxConnectionsPerRoute number is errror");
      return;
    }
		// The pool reads its limit from the bean that init put in the params, so that bean is
		// changed in place.
		ConnPerRouteBean connPerRoute8443 = (ConnPerRouteBean) ConnManagerParams.getMaxConnectionsPerRoute(httpParams8443);
		connPerRoute8443.setDefaultMaxPerRoute(number);
		logger.info("[websvr-frm] setMaxConnectionsPerRoute value is " + number);
	}

	/**
	 * @Title: getMaxConnectionsPerRoute
	 * @Description: get maxConnectionsPerRoute value
	 * @return
	 */
	public static int getMaxConnectionsPerRoute() {
	  int result = -1;
	  if (httpParams8443 == null) {
      logger.error("[websvr-frm] httpParams8443 is null");
      return result;
    }
		// The cast holds because this class only stores a ConnPerRouteBean under this parameter.
		// getDefaultMax gives the bean's default limit, not any per-route override, and -1 stays
		// if no bean is set.
		ConnPerRouteBean connPerRoute = (ConnPerRouteBean) ConnManagerParams
				.getMaxConnectionsPerRoute(httpParams8443);
		if (connPerRoute != null) {
			result = connPerRoute.getDefaultMax();
		}
		logger.info("[websvr-frm] getMaxConnectionsPerRoute value is " + result);
		return result;
	}

	/**
	 * @Title: setMaxConnectionsPerRoute
	 * @Description: set maxConnectionsPerRoute value
	 * @param number
	 */
	public static void setMaxConnectionsPerRoute(int port, int number) {
	  if (number <= 0) {
      logger.error("[websvr-frm] maxConnectionsPerRoute number is errror");
      return;
    }
		// The pools read their limit from the bean in the params, so it is changed in place.
		if (port == HTTPS_PORT_8443) {
			ConnPerRouteBean connPerRoute = (ConnPerRouteBean) ConnManagerParams.getMaxConnectionsPerRoute(httpParams8443);
			connPerRoute.setDefaultMaxPerRoute(number);
			logger.info("[websvr-frm] setMaxConnectionsPerRoute httpParams8443 value is " + number);
		} else if (port == HTTPS_PORT_9443) {
			getHttpClient(HTTPS_PORT_9443);
			ConnPerRouteBean connPerRoute = (ConnPerRouteBean) ConnManagerParams.getMaxConnectionsPerRoute(httpParams9443);
			connPerRoute.setDefaultMaxPerRoute(number);
			logger.info("[websvr-frm] setMaxConnectionsPerRoute httpParams9443 value is " + number);
		} else {
			logger.error("[websvr-frm] port is invalid!");
		}
	}

	/**
	 * @Title: getMaxConnectionsPerRoute
	 * @Description: get maxConnectionsPerRoute value
	 * @return
	 */
	public static int getMaxConnectionsPerRoute(int port) {
	  // This returns -1 for an unknown port or for a port whose params have not been built.
	  int result = -1;
		if (port == HTTPS_PORT_8443) {
			if (httpParams8443 == null) {
        logger.error("[websvr-frm] httpParams8443 is null");
        return result;
      }
			ConnPerRouteBean connPerRoute = (ConnPerRouteBean) ConnManagerParams
					.getMaxConnectionsPerRoute(httpParams8443);
			if (connPerRoute != null) {
				result = connPerRoute.getDefaultMax();
			}
			logger.info("[websvr-frm] getMaxConnectionsPerRoute httpParams8443 value is " + result);
		} else if (port == HTTPS_PORT_9443) {
			if (httpParams9443 == null) {
        logger.error("[websvr-frm] httpParams9443 is null");
        return result;
      }
			ConnPerRouteBean connPerRoute = (ConnPerRouteBean) ConnManagerParams
					.getMaxConnectionsPerRoute(httpParams9443);
			if (connPerRoute != null) {
				result = connPerRoute.getDefaultMax();
			}
			logger.info("[websvr-frm] getMaxConnectionsPerRoute httpParams9443 value is " + result);
		} else {
			logger.error("[websvr-frm] port is invalid!");
		}
		return result;
	}

	/**
	 * @Title: configTimeout
	 * @Description: set timeout value
	 * @param number
	 */
	public static void configTimeout(long number) {
	  // Zero is accepted. The value is the wait in milliseconds for a free pooled connection, and
	  // only the 8443 params change.
	  if (number < 0) {
      logger.error("[websvr-frm] timeout number is errror");
      return;
    }
		ConnManagerParams.setTimeout(httpParams8443, number);
		logger.info("[websvr-frm] setTimeout value is " + number);
	}

	/**
	 * @Title: fetchTimeout
	 * @Description: get timeout value
	 * @return
	 */
	public static long fetchTimeout() {
	  long result = -1;
	  if (httpParams8443 == null) {
      logger.error("[websvr-frm] httpParams8443 is null");
      return result;
    }
		result = ConnManagerParams.getTimeout(httpParams8443);
		logger.info("[websvr-frm] getTimeout value is " + result);
		return result;
	}

	/**
	 * @Title: configTimeout
	 * @Description: set timeout value
	 * @param number
	 */
	public static void configTimeout(int port, long number) {
	  // Only exactly 8443 or 9443 is accepted; any other port is logged and nothing changes.
	  if (number < 0) {
      logger.error("[websvr-frm] timeout number is errror");
      return;
    }
		if (port == HTTPS_PORT_8443) {
			ConnManagerParams.setTimeout(httpParams8443, number);
			logger.info("[websvr-frm] setTimeout httpParams8443 value is " + number);
		} else if (port == HTTPS_PORT_9443) {
			getHttpClient(HTTPS_PORT_9443);
			ConnManagerParams.setTimeout(httpParams9443, number);
			logger.info("[websvr-frm] setTimeout httpParams9443 value is " + number);
		} else {
			logger.error("[websvr-frm] port is invalid!");
		}
	}

	/**
	 * @Title: fetchTimeout
	 * @Description: get timeout value
	 * @return
	 */
	public static long fetchTimeout(int port) {
	  long result = -1;
		if (port == HTTPS_PORT_8443) {
			if (httpParams8443 == null) {
        logger.error("[websvr-frm] httpParams8443 is null");
        return result;
      }
			result = ConnManagerParams.getTimeout(httpParams8443);
			logger.info("[websvr-frm] getTimeout httpParams8443 value is " + result);
		} else if (port == HTTPS_PORT_9443) {
			if (httpParams9443 == null) {
        logger.error("[websvr-frm] httpParams9443 is null");
        return result;
      }
			result = ConnManagerParams.getTimeout(httpParams9443);
			logger.info("[websvr-frm] getTimeout httpParams9443 value is " + result);
		} else {
			logger.error("[websvr-frm] port is invalid!");
		}
		return result;
	}

	/**
	 * @Title: configConnectionTimeout
	 * @Description: set connectionTimeout value
	 * @param number
	 */
	public static void configConnectionTimeout(int number) {
	  // Zero is accepted. The value is the wait in milliseconds to open a connection, and only the
	  // 8443 params change.
	  if (number < 0) {
      logger.error("[websvr-frm] connectionTimeout number is errror");
      return;
    }
		HttpConnectionParams.setConnectionTimeout(httpParams8443, number);
		logger.info("[websvr-frm] setConnectionTimeout value is " + number);
	}

	/**
	 * @Title: fetchConnectionTimeout
	 * @Description: get connectionTimeout value
	 * @return
	 */
	public static int fetchConnectionTimeout() {
	  int result = -1;
	  if (httpParams8443 == null) {
      logger.error("[websvr-frm] httpParams8443 is null");
      return result;
    }
		result = HttpConnectionParams.getConnectionTimeout(httpParams8443);
		logger.info("[websvr-frm] getConnectionTimeout value is " + result);
		return result;
	}

	/**
	 * @Title: configConnectionTimeout
	 * @Description: set connectionTimeout value,from route port
	 * @param number
	 */
	public static void configConnectionTimeout(int port, int number) {
	  if (number < 0) {
      logger.error("[websvr-frm] connectionTimeout number is errror");
      return;
    }
		if (port == HTTPS_PORT_8443) {
			HttpConnectionParams.setConnectionTimeout(httpParams8443, number);
			logger.info("[websvr-frm] setConnectionTimeout httpParams8443 value is " + number);
		} else if (port == HTTPS_PORT_9443) {
			getHttpClient(HTTPS_PORT_9443);
			HttpConnectionParams.setConnectionTimeout(httpParams9443, number);
			logger.info("[websvr-frm] setConnectionTimeout httpParams9443 value is " + number);
		} else {
			logger.error("[websvr-frm] port is invalid!");
		}
	}

	/**
	 * @Title: fetchConnectionTimeout
	 * @Description: get connectionTimeout value,from route port
	 * @return
	 */
	public static int fetchConnectionTimeout(int port) {
	  int result = -1;
		if (port == HTTPS_PORT_8443) {
			if (httpParams8443 == null) {
        logger.error("[websvr-frm] httpParams8443 is null");
        return result;
      }
			result = HttpConnectionParams.getConnectionTimeout(httpParams8443);
			logger.info("[websvr-frm] getConnectionTimeout httpParams8443 value is " + result);
		} else if (port == HTTPS_PORT_9443) {
			if (httpParams9443 == null) {
        logger.error("[websvr-frm] httpParams9443 is null");
        return result;
      }
			result = HttpConnectionParams.getConnectionTimeout(httpParams9443);
			logger.info("[websvr-frm] getConnectionTimeout httpParams9443 value is " + result);
		} else {
			logger.error("[websvr-frm] port is invalid!");
		}
		return result;
	}

	/**
	 * @Title: configSoTimeout
	 * @Description: set soTimeout value
	 * @param number
	 */
	public static void configSoTimeout(int number) {
	  // Zero is accepted. The value is the wait in milliseconds for data on an open socket, and
	  // only the 8443 params change.
	  if (number < 0) {
      logger.error("[websvr-frm] soTimeout number is errror");
      return;
    }
		HttpConnectionParams.setSoTimeout(httpParams8443, number);
		logger.info("[websvr-frm] setSoTimeout value is " + number);
	}

	/**
	 * @Title: fetchSoTimeout
	 * @Description: get soTimeout value
	 * @return
	 */
	public static int fetchSoTimeout() {
	  int result = -1;
	  if (httpParams8443 == null) {
      logger.error("[websvr-frm] httpParams8443 is null");
      return result;
    }
		result = HttpConnectionParams.getSoTimeout(httpParams8443);
		logger.info("[websvr-frm] getSoTimeout value is " + result);
		return result;
	}

	/**
	 * @Title: configSoTimeout
	 * @Description: set soTimeout value, from route port
	 * @param number
	 */
	public static void configSoTimeout(int port, int number) {
	  if (number < 0) {
      logger.error("[websvr-frm] soTimeout number is errror");
      return;
    }
		if (port == HTTPS_PORT_8443) {
			HttpConnectionParams.setSoTimeout(httpParams8443, number);
			logger.info("[websvr-frm] setSoTimeout httpParams8443 value is " + number);
		} else if (port == HTTPS_PORT_9443) {
			getHttpClient(HTTPS_PORT_9443);
			HttpConnectionParams.setSoTimeout(httpParams9443, number);
			logger.info("[websvr-frm] setSoTimeout httpParams9443 value is " + number);
		} else {
			logger.error("[websvr-frm] port is invalid!");
		}
	}

	/**
	 * @Title: fetchSoTimeout
	 * @Description: get soTimeout value, from route port
	 * @return
	 */
	public static int fetchSoTimeout(int port) {
	  int result = -1;
		if (port == HTTPS_PORT_8443) {
			if (httpParams8443 == null) {
        logger.error("[websvr-frm] httpParams8443 is null");
        return result;
      }
			result = HttpConnectionParams.getSoTimeout(httpParams8443);
			logger.info("[websvr-frm] getSoTimeout httpParams8443 value is " + result);
		} else if (port == HTTPS_PORT_9443) {
			if (httpParams9443 == null) {
        logger.error("[websvr-frm] httpParams9443 is null");
        return result;
      }
			result = HttpConnectionParams.getSoTimeout(httpParams9443);
			logger.info("[websvr-frm] getSoTimeout httpParams9443 value is " + result);
		} else {
			logger.error("[websvr-frm] port is invalid!");
		}
		return result;
	}
	// httpclient connections config operation end**********

	/**
	 * Closes expired and idle connections of the 8443, 9443 and local-address pools
	 */
	private static final class ScheduleCheckRunnable implements Runnable {
		@Override
		public void run() {
			// The null checks let the sweep run before init9443 has ever been called, or after
			// init8443 failed.
			if (null != connectionManager8443) {
				connectionManager8443.closeExpiredConnections();
				// Expired connections go first. Then any connection idle for 10 s or more is
				// closed.
				connectionManager8443.closeIdleConnections(CLOSE_IDLE_TIME, TimeUnit.SECONDS);
			}
			if (null != connectionManager9443) {
				connectionManager9443.closeExpiredConnections();
				connectionManager9443.closeIdleConnections(CLOSE_IDLE_TIME, TimeUnit.SECONDS);
			}
			for (ThreadSafeClientConnManager connectionManagerIP8443 : connectionManagersIP8443) {
				connectionManagerIP8443.closeExpiredConnections();
				connectionManagerIP8443.closeIdleConnections(CLOSE_IDLE_TIME, TimeUnit.SECONDS);
			}
		}
	}
}
