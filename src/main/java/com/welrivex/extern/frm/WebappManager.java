/*
 * Builds a single, lazily created registry of where the web applications on this server live and
 * how to reach them. Building it reads fixed configuration files to learn the enclosing webapp's
 * name, the server's OM and network IPs, and whether distributed mode is on; in distributed mode
 * it also reads which Tomcat hosts each webapp, with that Tomcat's port and webapp directory.
 * Those maps then drive the builders of https URLs and filesystem paths, which use localhost:8443
 * and /opt/webserver/webapps when distributed mode is off. A static SchemaDataSource, set once
 * through setDataSource, backs the pool-size methods; setJdbcMaxActive edits the current webapp's
 * jdbc.properties with a bash sed command and then updates the live pool. Read errors are logged,
 * not thrown, and leave fields empty, null or at their defaults.
 */
package com.welrivex.extern.frm;

import com.welrivex.frm.db.SchemaDataSource;
import com.welrivex.frm.log.LogLevel;
import com.welrivex.frm.util.Log4jUtil;
import com.welrivex.frm.util.TomcatConfig;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.URL;
import java.text.Normalizer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Level;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.security.crypto.codec.Base64;

import tomcat.ecm.util.threads.StreamPumper;

public final class WebappManager {

    /**
     * Built with log4j's ERROR integer severity under the name NOTICE, and used below for
     * normal-progress messages such as values read from files.
     */
    private static final Level NOTICE_LEVEL = new LogLevel(Level.ERROR_INT, "NOTICE", 128);

    /**
     * maxActive values are accepted only in 1..300: checks reject anything <= 0 or > 300, so 0 and
     * 301 fail and 300 passes.
     */
    private static final int MAX_ACTIVE_LOW_LIMIT = 0;
    private static final int MAX_ACTIVE_UP_LIMIT = 300; // maxactive for datasource, 300 is valid.
    private static final int RETCODE_SUCCESS = 0;
    private static final int RETCODE_FAILED = -1;
    /**
     * A tomcat_config record must split on ';' into exactly this many non-empty fields.
     */
    private static final int LENGTH_TOMCAT_CONFIG = 9;
    
    // 设置的文件路径
    private static final String STR_JDBC_MAX_ACTIVE = "jdbc.maxActive";
    /**
     * Appended to the current webapp's folder path, e.g. /opt/webserver/webapps/portal + this =
     * that webapp's own jdbc.properties.
     */
    private static final String STR_JDBC_FILE_PATH = "/WEB-INF/classes/jdbc.properties";
    // sed -i "s/^jdbc.maxActive=.*/jdbc.maxActive=%d/g" %s
    private static final String STR_MODIFY_JDBC_SHELL = "sed -i \"s/^jdbc.maxActive=.*/jdbc.maxActive=%d/g\" %s";

    /**
     * Holds the key "distribute"; only the value "1" turns distributed mode on.
     */
    private static final String STR_FILE_DISTRIBUTE = "/opt/webserver/workspaces/common/config/distribute.properties";
    /**
     * Read only in distributed mode; one Tomcat per line, fields separated by ';'.
     */
    private static final String STR_FILE_TOMCAT_CONFIG = "/opt/webserver/workspaces/common/config/tomcat_config.config";
    private static final String STR_APP_PROPERTIES_FILE_PATH = "/opt/webserver/workspaces/common/config/App-WebApp.properties";
    /**
     * Read as a properties file for the ServerIP key.
     */
    private static final String STR_SERVER_CONFIG_FILE_PATH = "/opt/ecm/ecminstall/miniosinstall/ServerCfg.cfg";
    /**
     * Read as a properties file for the IP2 key.
     */
    private static final String NETIP_CONFIG_FILE_PATH = "/etc/install/setupparam";
    private static final String STR_SERVERIP = "ServerIP";
    private static final String STR_NetIP = "IP2";
    private static final String STR_DISTRIBUTE = "distribute";
    
    /**
     * Created on the first getInstance call and kept for the life of the class loader.
     */
    private static WebappManager instance = null;
    /**
     * Static, so all callers share one pool reference; it is set only while still null.
     */
    private static SchemaDataSource dataSource = null;
    private static Log4jUtil logger = Log4jUtil.getLogger(WebappManager.class);
    
    //
    // 构建应用标识列表
    // 
    private static final String STR_ECM_APP_ID = "0";
    /**
     * The default application ID "0" lists these six webapps; App-WebApp.properties can add
     * further IDs or replace the list under "0".
     */
    private static final String[] ECM_APPS = new String[] {
            "portal", "security", "install", "software", "hardware", "omecm" };
    private static final String STR_KEY_DB_PASS = "jdbc.password";
    
    /**
     * A tomcat_config record is read one character at a time and reading stops once the buffer
     * holds more than this many characters.
     */
    private static final int TOMCATCONFIG_MAX_LENGTH = 1024;
    /**
     * 当前Web应用的ID
     */
    private String currentWebApp = null;
    /**
     * 服务器OM的IP
     */
    private String webserverOmIp = null;
    /**
     * 服务器网口的IP
     */
    private String webserverNetIp = null;
    /**
     * 分发打开标志
     */
    private boolean isDistribute = false;

    /**
     * 应用ID与Web应用列表的映射表
     */
    private Map<String, String[]> appMap = new HashMap<String, String[]>();
    
    /**
     * Web应用ID与业务模块名称的映射表
     */
    private Map<String, String> webAppMap = new HashMap<String, String>();
    
    /**
     * Web应用ID与IP的映射表
     */
    private Map<String, String> webAppIpMap = new HashMap<String, String>();
    /**
     * Web应用ID与Port的映射表
     */
    private Map<String, String> webAppPortMap = new HashMap<String, String>();
    /**
     * Web应用ID与Webpath的映射表
     */
    private Map<String, String> webAppWebpathMap = new HashMap<String, String>();
    /**
     * Web应用ID与TomcatName的映射表
     */
    private Map<String, String> webAppTomcatnameMap = new HashMap<String, String>();
    
    /**
     * '/opt/webserver/workspaces/common/config/tomcat_config.config' 
     */
    private List<TomcatConfig> tomcatList = new ArrayList<TomcatConfig>();
    
    /**
     * Synchronized so threads that call at the same moment on first use get one instance; the
     * first call does all the file reading in the constructor.
     */
    public static synchronized WebappManager getInstance() {
        if (null == instance) {
            instance = new WebappManager();
        }
        return instance;
    }

    /**
     * Order matters: initAppCfgInfor sets currentWebApp, which the "httpd" check needs, and
     * initDistributeFlag must run before the Tomcat file is read. When currentWebApp stays null
     * the check still passes, so the IP files are read.
     */
    private WebappManager() {
        //
        // 构建管理信息
        //
        initAppCfgInfor();

        // httpd应用不读取服务器IP
        if (!"httpd".equalsIgnoreCase(this.currentWebApp)) {
           
            //
            // 获取服务器OM的IP
            //
            readServerCfgInfor();

            //
            // 获取服务器管理IP
            //
            readNetIpCfgInfor();
        }
        // 从config/distribute.properties文件中获取是否为分发模式
        initDistributeFlag();
        // In single-server mode the per-webapp IP, port, path and Tomcat-name maps stay empty, and
        // the URL and path builders use fixed localhost:8443 and /opt/webserver/webapps.
        if (isDistribute) {
            // 初始化tomcat相关信息
            initTomcatConfigInfo();
        }
    }
		/*
		 * 读取serverCfg文件中的服务器OM的IP
		 */
    private void readServerCfgInfor() {
        // Reads ServerIP from ServerCfg.cfg into webserverOmIp; every failure path ends with ""
        // instead of null.
        File file = new File(getServerConfigFile());
        
        if (!file.exists()) {
            logger.error("[websvrfrm] file is not exist, file:" + file.getAbsolutePath());
            // getOmIp returns "" rather than null when the file is missing.
            webserverOmIp = "";
            return;
        }

       
        BufferedReader reader = null;
        try {
            reader = new BufferedReader(new FileReader(file));
            Properties p = new Properties();
            p.load(reader);

            String serverip = p.getProperty(STR_SERVERIP, "");
            // A missing or empty ServerIP leaves webserverOmIp null here, and the check below
            // turns it into "".
            if (!serverip.equals("")) {
                // 去掉IP里面的掩码,例如:172.30.32.239/255.255.255.0
                webserverOmIp = serverip.trim().split("/")[0];
            }
            logger.log(NOTICE_LEVEL, "[websvr-frm] serverip:" + serverip + ", webIP:" + webserverOmIp);
        } catch (IOException e) {
            logger.error("[websvr-frm] read file error, file:" + file.getAbsolutePath(), e);
        } finally {
            closeReader(reader);
        }
       
        // Still null if the key was absent or empty, or if loading threw an IOException.
        if (null == webserverOmIp) {
            logger.error("[websvr-frm] serverip init error, result is empty");
            webserverOmIp = "";
        }
    }
    
    /*
     * 根据本机网口ip
     */
    private void readNetIpCfgInfor() {
    	logger.debug("[websrvfrm]readNetIpCfgInfor() enter");
    	// Same pattern as readServerCfgInfor, but reads IP2 from the setup parameter file into
    	// webserverNetIp.
    	File file = new File(getNetIpConfigFile());
        if (!file.exists()) {
            logger.error("[websvrfrm] file is not exist, file:" + file.getAbsolutePath());
            webserverNetIp = "";
            return;
        }

        BufferedReader reader = null;
        try {
            reader = new BufferedReader(new FileReader(file));
            Properties p = new Properties();
            p.load(reader);

            String netIP = p.getProperty(STR_NetIP, "");
            if (!netIP.equals("")) {
            	// 去掉IP两侧的引号
            	String trimmedIP = netIP.trim();
            	webserverNetIp = StringUtils.strip(trimmedIP, "\"'");
            }
            logger.log(NOTICE_LEVEL, "[websvr-frm] serverip:" + netIP + ", webIP:" + webserverNetIp);
        } catch (IOException e) {
            logger.error("[websvr-frm] read file error, file:" + file.getAbsolutePath(), e);
        } finally {
            closeReader(reader);
        }

        // Null here means IP2 was missing or empty or the file could not be read; callers get ""
        // instead.
        if (null == webserverNetIp) {
            logger.debug("[websvr-frm] serverip init error, result is empty");
            webserverNetIp = "";
        }
        logger.debug("[websrvfrm]readNetIpCfgInfor() enter");
    }
    
    private String getServerConfigFile() {
    	return STR_SERVER_CONFIG_FILE_PATH;
    }
    private String getNetIpConfigFile() {
    	return NETIP_CONFIG_FILE_PATH;
    }
	/*
	 * 初始化当前web应用的名称, 如果app-webAppproperties文件存在，就从项目工程下config/App-WebApp.properties中获取应用列表
	 */
    private void initAppCfgInfor() {
        //
        // 构建缺省应用
        //
        appMap.put(STR_ECM_APP_ID, ECM_APPS);
        // The reverse map lets getApp find "0" for each default webapp until App-WebApp.properties
        // reassigns it.
        for (String str : ECM_APPS) {
            webAppMap.put(str, STR_ECM_APP_ID);
        }

        // Returns the directory of this class's package. For example
        // file:/E:/webserver/webapps/home-webapp/WEB-INF/classes/com/welrivex/extern/frm/ is cut at the
        // last "/WEB-INF", and the last remaining segment, "home-webapp", becomes currentWebApp.
        URL resUrl = WebappManager.class.getResource("");

        // resUrl: file:/E:/webserver/webapps/home-webapp/WEB-INF/classes/
        String resPath = resUrl.toString().replace('\\', '/');

        // lastIndexOf takes the last /WEB-INF, so the folder directly above that segment counts as
        // the webapp.
        int idx = resPath.lastIndexOf("/WEB-INF");
        // If the class is not under any WEB-INF folder, currentWebApp stays null and
        // App-WebApp.properties is never read, leaving only the default "0" mapping.
        if (idx < 0) {
            logger.error("[websvr-frm] WebappManager.class's location is not in folder[/WEB-INF], "
                    + "which is forbidden!");
            return;
        }

        // 获取WebappManager.class所在的Web应用的Home路径, 得到“E:/webserver/webapps/home-webapp”
        resPath = resPath.substring(0, idx);

        // For "file:/E:/webserver/webapps/home-webapp" the last '/' comes before "home-webapp",
        // and that becomes currentWebApp.
        idx = resPath.lastIndexOf('/');
        this.currentWebApp = resPath.substring(idx + 1);

        // 用惯用的文件名构建文件指向对象
        File file = new File(getAppWebappPropertyFile());
        // Without this file only the built-in "0" mapping exists; this is logged at NOTICE, not as
        // an error.
        if (!file.exists()) {
            logger.log(NOTICE_LEVEL, "[websvr-frm] file: [" + file.getAbsolutePath() + "] is not exists.");
            return;
        }
        
        // 读取App-WebApp.properties中配置信息
        readAppCfgInfor(file);
    }

    private String getAppWebappPropertyFile() {
        return STR_APP_PROPERTIES_FILE_PATH;
    }

    /**
     * Each entry maps an application ID to a comma-separated list of webapps, e.g.
     * tomcat=portal,home becomes appMap "tomcat" -> [portal, home] and webAppMap portal -> tomcat,
     * home -> tomcat.
     */
    private void readAppCfgInfor(File propFile) {
        
        BufferedReader reader = null;
        try {
            reader = new BufferedReader(new FileReader(propFile));
            Properties p = new Properties();
            p.load(reader);
            
            String key = null;
            String value = null;
            // 读取每行配置
            for (Map.Entry<Object, Object> entry : p.entrySet()) {
                key = (String) entry.getKey();
                value = (String) entry.getValue();
                // Items are not trimmed, so any spaces after the commas stay in the stored webapp
                // names.
                String[] items = value.split(",");
                
                // tomcat: portal, security, install, software, home,...
                appMap.put(key, items);
                
                // If a webapp is listed under two IDs, the ID handled last wins, and Properties
                // iteration follows hash order rather than file order.
                for (String str : items) {
                    webAppMap.put(str, key);
                }
            }
        } catch (IOException e) {
            logger.error("[websvr-frm] read properties error!", e);
            // The finally block still closes the reader after this return; entries added before
            // the failure stay in the maps.
            return;
        } finally {
            closeReader(reader);
        }
    }

    /**
     * isDistribute stays false when the file is missing, unreadable or holds anything other than
     * "1".
     */
    private void initDistributeFlag() {

        File file = new File(getDistributePropertyFile());
        
        if (!file.exists()) {
            logger.error("[websvrfrm] file is not exist, file:" + file.getAbsolutePath());
            return;
        }

        BufferedReader reader = null;
        try {
            reader = new BufferedReader(new FileReader(file));
            Properties p = new Properties();
            p.load(reader);

            // A missing key defaults to "0", which leaves distributed mode off.
            String distribute = p.getProperty(STR_DISTRIBUTE, "0");
            if (distribute.equals("1")) { // 1标识分发模式打开
                isDistribute = true;
            }
            logger.log(NOTICE_LEVEL, "[websvr-frm] isDistribute:" + isDistribute);
        } catch (IOException e) {
            logger.error("[websvr-frm] read file error, file:" + file.getAbsolutePath(), e);
        } finally {
            closeReader(reader);
        }
    }

    private String getDistributePropertyFile() {
        return STR_FILE_DISTRIBUTE;
    }

    /**
     * Replaces tomcatList only when parsing returned a list; the per-webapp maps are filled during
     * parsing, so they may hold entries even if parsing later fails.
     */
    private void initTomcatConfigInfo() {
        // 用惯用的文件名构建文件指向
        File file = new File(getTomcatConfigFile());

        if (!file.exists()) {
            logger.error("[websvr-frm] file is not exists, file:" + file.getAbsolutePath());
            return;
        }

        // 读取Tomcat配置信息
        List<TomcatConfig> tomcatCfgList = null;
        // Catches every Exception so that a malformed file cannot break the constructor, and
        // therefore getInstance.
        try {
            tomcatCfgList = readTomcatConfigInfo(file);   // 得到Tomcat配置信息列表
        } catch (Exception e) {
            logger.error("[websvr-frm] readTomcatConfigInfo error, file:" + file.getAbsolutePath(), e);
        }

        // readTomcatConfigInfo returns a list, possibly empty, unless it throws, so this normally
        // replaces the previous contents.
        if (null != tomcatCfgList) {
            this.tomcatList.clear();
            this.tomcatList.addAll(tomcatCfgList);
            logger.log(NOTICE_LEVEL, "[websvr-frm] tomcat list size : " + this.tomcatList.size());
        }
    }

    private String getTomcatConfigFile() {
        return STR_FILE_TOMCAT_CONFIG;
    }

    /**
     * 读取tomcat_config.config列表信息，返回TomcatConfig列表
     * 
     * @param file
     *            tomcat_config.config
     */
    private List<TomcatConfig> readTomcatConfigInfo(File file) {
        // Records that parse are returned; on a read error or an over-long record, reading stops
        // and the records collected so far are still returned.
        List<TomcatConfig> tomcatConfigList = new ArrayList<TomcatConfig>();

        InputStreamReader ins = null;
        BufferedReader br = null;
        try {
            TomcatConfig tomcatConfig = null;

            // Uses the platform default charset.
            ins = new InputStreamReader(new FileInputStream(file));
            br = new BufferedReader(ins);

            String line = null;
            StringBuffer sb = new StringBuffer();
            int intC = 0;

            // Reads one character at a time so the length limit below applies before a whole line
            // is buffered. A '\n' closes a record, and so does the end of the file.
            while ((intC = br.read()) != -1 || sb.length() > 0) {
                char c = (-1 == intC) ? '\n' : (char) intC;
                if ('\n' == c) {
                    // 换行符标志一条记录的结束，处理该条记录
                    line = sb.toString().trim();
                    // 规范化行记录
                    line = Normalizer.normalize(line, Normalizer.Form.NFKC);

                    // Blank or invalid lines give null and are skipped without stopping the loop;
                    // a '\r' left by CRLF endings is removed by the trim above.
                    tomcatConfig = transConfiginfoToTomcatConfig(line);
                    if (null != tomcatConfig) {
                        tomcatConfigList.add(tomcatConfig);
                    }

                    // 清理StringBuffer
                    sb.setLength(0);
                } else {
                    // 最大长度1024个字符
                    if (sb.length() > TOMCATCONFIG_MAX_LENGTH) {
                        logger.error("[websvr-frm] readTomcatConfigInfo file error, "
                                + "tomcatconfig info is too long, file:" + file + ", info:" + sb);
                        break;
                    }
                    // 累加到缓冲区
                    sb.append(c);
                }
            }
        } catch (FileNotFoundException e) {
            logger.error("[websvr-frm] readTomcatConfigInfo file is not found, file:" + file, e);
        } catch (IOException e) {
            logger.error("[websvr-frm] readTomcatConfigInfo file read error, file" + file, e);
        } finally {
            closeReader(br);
            closeReader(ins);
        }
        // The finally block above closes both readers before the partial or full list is returned.
        return tomcatConfigList;
    }

    private TomcatConfig transConfiginfoToTomcatConfig(String tomcatinfo) {
        if (StringUtils.isEmpty(tomcatinfo)) {
            logger.error("[websvr-frm] tomcatinfo is empty");
            return null;
        }

        // split drops trailing empty strings, so a line ending in ";;" has fewer than 9 fields and
        // is rejected, while an empty field in the middle fails the emptiness check.
        String[] tomcat = tomcatinfo.split(";");
        // 配置校验
        if (!isTomcatConfigValid(tomcat)) {
            logger.error("[websvr-frm] tomcatinfo is error, tomcatinfo:" + tomcatinfo);
            return null;
        }

        TomcatConfig tomcatConfig = new TomcatConfig();
        List<String> webappList = new ArrayList<String>();
        String[] webapps = tomcat[6].split(",");
        for (String webapp : webapps) {
            // Empty entries between commas, as in "a,,b", are skipped.
            if (!StringUtils.isEmpty(webapp)) {
                webapp = Normalizer.normalize(webapp, Normalizer.Form.NFKC);
                // 过滤掉tomcat_manager应用
                if (!"manager".equals(webapp.trim())) {
                    webappList.add(webapp.trim());
                    // 保存webApp与tomcatName的映射
                    webAppTomcatnameMap.put(webapp.trim(), tomcat[0]);
                    // 保存webApp与IP的映射
                    webAppIpMap.put(webapp.trim(), tomcat[2]);
                    // 保存webApp与Port的映射
                    webAppPortMap.put(webapp.trim(), tomcat[4]);
                    // 保存webApp与Webpath的映射
                    webAppWebpathMap.put(webapp.trim(), tomcat[5]);
                }
            }
        }
        tomcatConfig.setName(tomcat[0]);
        tomcatConfig.setPath(tomcat[1]);
        tomcatConfig.setIp(tomcat[2]);
        tomcatConfig.setPort(tomcat[4]);
        tomcatConfig.setWebpath(tomcat[5]);
        tomcatConfig.setWebapps(webappList);
        logger.log(NOTICE_LEVEL, "[websvr-frm] tomcat config info : " + tomcatConfig.toString());
        return tomcatConfig;
    }

    /**
     * Requires exactly 9 fields, none of them null or "".
     */
    private boolean isTomcatConfigValid(String[] tomcatinfo) {
        if (tomcatinfo.length != LENGTH_TOMCAT_CONFIG) {
            return false;
        }

        for (String s : tomcatinfo) {
            if (StringUtils.isEmpty(s)) {
                return false;
            }
        }
        return true;
    }

    /**
     * 获取服务器OM IP
     * 
     * @return
     */
    public String getOmIp() {
        return this.webserverOmIp;
    }
    /**
     * 获取服务器网口IP
     * 
     * @return
     */
    public String getNetIp() {
        return this.webserverNetIp;
    }
    /**
     * 是否分发模式
     * 
     * @return
     */
    public boolean isDistribute() {
        return this.isDistribute;
    }

    /**
     * 根据webAppname获取该服务对应的ip
     * 
     * @param webAppName
     * @return
     */
    private String getIp(String webAppName) {
        // Returns "localhost" for every name, so in distributed mode URLs differ from
        // single-server ones only in the port taken from tomcat_config.
        return "localhost";
    }

    /**
     * 根据webAppname获取该服务对应的Port
     * 
     * @param webAppName
     * @return
     */
    private String getPort(String webAppName) {
        // Falls back to 8443 when the webapp is absent from tomcat_config or its port is blank,
        // the same port used in single-server mode.
        logger.debug("[websrvfrm] getPort in, webAppName:" + webAppName);
        String port = webAppPortMap.get(webAppName);
        if (null == port || port.trim().isEmpty()) {
            logger.error("[websrvfrm] port is empty, webAppName:" + webAppName);
            port = "8443";
        }
        logger.debug("[websrvfrm] getPort out, port:" + port);
        return port;
    }
    
    /**
     * 获取当前web的ID
     * 
     * @return
     */
    public String getCurrentWebapp() {
        return this.currentWebApp;
    }

    /**
     * 获取指定应用ID(业务模块ID)下的Web服务列表
     * 
     * @param appid
     *            业务模块ID
     * @return
     */
    public String[] getWebApp(String appid) {
        // Returns the stored array itself, so changes made by a caller show up in later lookups;
        // null for an unknown ID.
        return appMap.get(appid);
    }

    /**
     * 获取指定web服务对应的业务模块ID
     * 
     * @param webAppId
     *            web服务ID
     * @return
     */
    public String getApp(String webAppId) {
        // Returns null for a webapp that appears in no list.
        return webAppMap.get(webAppId);
    }

    /**
     * 获取所有的应用ID
     * 
     * @return
     */
    public String[] getApps() {
        // The order of the IDs follows HashMap iteration, not the order in the file.
        Set<String> keys = appMap.keySet();
        String[] apps = new String[keys.size()];
        int i = 0;
        for (String str : keys) {
            apps[i++] = str;
        }
        
        return apps;
    }

    /**
     * 获取指定web服务的https前缀
     * 
     * @param webappName
     *            web服务ID
     * @return 形如“https://localhost:port/home-webapp”
     */
    public String getWsHttpHeader(String webappName) {
        logger.debug("[websrvfrm] getHttpHeader in, webAppName:" + webappName);
        StringBuffer sb = new StringBuffer();
        sb.append("https://");
        if (!isDistribute) {
            sb.append("localhost").append(":").append("8443");
        }else{
        	sb.append(getIp(webappName)).append(":").append(getPort(webappName));
        }
        sb.append("/").append(webappName);
        logger.debug("[websrvfrm] getIp out, httpheader:" + sb);
        return sb.toString();
    }

    /**
     * 获取指定web服务与url对应的完整请求路径
     * 
     * @param webappName
     *            web服务ID
     * @param url
     *            url路径
     * @return 形如"https://localhost:port/home-webapp/ws/url
     */
    public String getUrl(String webappName, String url) {
        logger.debug("[websrvfrm] getUrl in, webAppName:" + webappName + ", url:" + url);
        // A null name or url gives "" rather than an exception.
        if (null == webappName || null == url) {
            return "";
        }

        StringBuffer sb = new StringBuffer(getWsHttpHeader(webappName));

        // CAS不加/ws路径
        if (!"cas".equals(webappName)) {
            sb.append("/ws");
        }        

        // Only a missing leading slash is added; a url that already starts with "/" is appended
        // unchanged.
        if (!url.startsWith("/")) {
            sb.append("/");
        }

        sb.append(url);

        logger.debug("[websrvfrm] getUrl out, url:" + sb);
        return sb.toString();
    }

    /**
     * 获取当前web服务的https前缀
     * 
     * @return 形如"https://localhost:port/home-webapp"
     */
    public String getWsHttpHeaderCurentWebapp() {
        // Same rules as getWsHttpHeader but for currentWebApp; if that is null, StringBuffer
        // appends the text "null" as the path segment.
        logger.debug("[websrvfrm] getHttpHeaderCurentWebapp in");
        String webAppName = getCurrentWebapp();

        StringBuffer sb = new StringBuffer();
        sb.append("https://");

        if (!isDistribute) {
            // 综合网管，单服务器部署,使用本机
            sb.append("localhost").append(":").append("8443");
        }else{
        	// 分布式部署
        	sb.append(getIp(webAppName)).append(":").append(getPort(webAppName));
        }
        
        sb.append("/").append(webAppName);
        logger.debug("[websrvfrm] getHttpHeaderCurentWebapp out, httpheader:" + sb);
        return sb.toString();
    }

    /**
     * 获取当前web服务对应的url请求路径
     * 
     * @param url
     *            url路径
     * @return 形如"https://localhost:port/webapp/ws/url"
     */
    public String getUrlCurentWebapp(String url) {
        // Unlike getUrl this always inserts /ws, even when the current webapp is cas.
        logger.debug("[websrvfrm] getUrlCurentWebapp in, url:" + url);
        if (null == url) {
            return "";
        }
        StringBuffer sb = new StringBuffer(getWsHttpHeaderCurentWebapp());
        sb.append("/").append("ws");
        if (!url.startsWith("/")) {
            sb.append("/");
        }
        sb.append(url);
        logger.debug("[websrvfrm] getUrlCurentWebapp out, url:" + sb.toString());
        return sb.toString();
    }

    /**
     * 获取指定servername的webapps对应的路径
     * 
     * @param webappName
     *            web服务Id
     * @return 绝对路径
     */
    public String getWebappPath(String webappName) {
        // Distributed "portal" with webpath /opt/w gives /opt/w/portal; otherwise, or when portal
        // is missing from tomcat_config, the result is /opt/webserver/webapps/portal.
        logger.debug("[websrvfrm] getWebappPath in, webAppName:" + webappName);
        StringBuffer sb = new StringBuffer();
        // Webapps missing from tomcat_config fall back to the same path as single-server mode.
        if (isDistribute && webAppWebpathMap.containsKey(webappName)) {
            sb.append(webAppWebpathMap.get(webappName));
        } else {
            sb.append("/opt/webserver/webapps");
        }
        sb.append("/");
        sb.append(webappName);
        logger.debug("[websrvfrm] getWebappPath out, webapppath:" + sb);
        return sb.toString();
    }

    /**
     * 获取当前web服务对应的路径
     * 
     * @return 绝对路径
     */
    public String getWebappPathCurentWebapp() {
        logger.debug("[websrvfrm] getWebappPathCurentWebapp in");
        // Same choice as getWebappPath for currentWebApp, with NFKC applied to the configured
        // webpath and again to the whole path.
        String webAppName = getCurrentWebapp();
        StringBuffer sb = new StringBuffer();

        // Webapps missing from tomcat_config fall back to the same path as single-server mode.
        if (isDistribute && webAppWebpathMap.containsKey(webAppName)) {
            sb.append(Normalizer.normalize(webAppWebpathMap.get(webAppName), Normalizer.Form.NFKC));
        } else {
            sb.append("/opt/webserver/webapps");
        }

        sb.append("/");
        sb.append(webAppName);

        logger.debug("[websrvfrm] getWebappPathCurentWebapp out, webapppath:" + sb);
        return Normalizer.normalize(sb.toString(), Normalizer.Form.NFKC);
    }

    /**
     * 获取当前web服务对应的Tomcat名字
     * 
     * @return
     */
    public String getTomcatnameCurentWebapp() {
        // Null in single-server mode or when the current webapp is missing from tomcat_config.
        logger.debug("[websrvfrm] getTomcatnameCurentWebapp in");
        String webAppName = getCurrentWebapp();
        String tomcatname = webAppTomcatnameMap.get(webAppName);
        logger.debug("[websrvfrm] getTomcatnameCurentWebapp out, tomcatname:" + tomcatname);
        return tomcatname;
    }

    // 数据库相关方法
    public String getDBName(String webAppId) {
        // This getter and the IP, port and user getters below return fixed values and ignore
        // webAppId.
        return "pt";
    }

    public String getDBIP(String webAppId) {
        return "localhost";
    }

    public String getDBPort(String webAppId) {
        return "1521";
    }    
    
    public String getDBUser(String webAppId) {
        return "webserver";
    }

    /**
     * 获取对应的应用数据库密码
     * 
     * @param webAppId
     *            应用ID
     * @return jdbc.password解码后的密码
     */
    public String getDBPass(String webAppId) {
        // Null or blank IDs give null before any file access, the same result as a missing file or
        // a missing key.
        if ((null == webAppId) || (webAppId.trim().isEmpty())) {
            logger.error("[websvr-frm] webAppId is invalid: " + webAppId);
            return null;
        }

        // WEB-INF/classes/jdbc.properties路径
        StringBuilder sb = new StringBuilder();
        // The webapp's own folder (getWebappPath) + separator + WEB-INF/classes/jdbc.properties.
        sb.append(getWebappPath(webAppId)).append(File.separatorChar);
        sb.append("WEB-INF").append(File.separatorChar);
        sb.append("classes").append(File.separatorChar);
        sb.append("jdbc.properties");

        File file = new File(sb.toString());
        // isFile rejects both a missing path and a directory.
        if (!file.isFile()) {
            logger.error("[websvr-frm] File[" + file.getAbsolutePath() + "] is not a file!");
            return null;
        }

        BufferedReader reader = null;
        Properties prop = new Properties();
        try {
            // On an IOException the properties stay empty or partly loaded, and the lookup below
            // may return null.
            reader = new BufferedReader(new FileReader(file));
            prop.load(reader);
        } catch (IOException e) {
            logger.error("[websvr-frm] getDBPass failed!", e);
        } finally {
            closeReader(reader);
        }

        String strPass = prop.getProperty(STR_KEY_DB_PASS);

        // 解码
        if (strPass != null) {
            logger.info("[websvr-frm] decode password..");
            // The stored value is Base64-decoded; both the bytes in and the String out use the
            // platform default charset.
            strPass = new String(Base64.decode(strPass.getBytes()));
        }

        // 清理内存
        prop.clear();
        
        return strPass;
    }

    /**
     * The schema name is the webapp ID itself.
     */
    public String getSchema(String webAppId) {
        return webAppId;
    }

    /**
     * 设置数据库连接池
     * 
     * @param source
     */
    @Autowired
    public void setDataSource(SchemaDataSource source) {
        // The first non-null source wins and later calls are ignored; because the field is static,
        // the pool is shared by every caller.
        if (null == dataSource) {
            dataSource = source;
        }
    }

    /**
     * 获取数据库连接池
     * 
     * @return
     */
    public SchemaDataSource getDataSource() {
        return dataSource;
    }

    /**
     * Get jdbc.properties with absolute path in current webapp.
     * 
     * @return String
     */
    private String getJdbcProperties() {
        // e.g. current webapp portal, not distributed:
        // /opt/webserver/webapps/portal/WEB-INF/classes/jdbc.properties.
        return Normalizer.normalize(getWebappPathCurentWebapp() + STR_JDBC_FILE_PATH, Normalizer.Form.NFKC);
    }

    /**
     * Get Shell command which will modify DB maxactive.
     * 
     * @param maxActive
     *            数据库连接池的最大连接数
     * @return String Shell命令
     */
    private String getShellCommand(int maxActive) {
        return String.format(STR_MODIFY_JDBC_SHELL, maxActive, getJdbcProperties());
    }

    /**
     * Run shell command.
     * 
     * @param strCommand
     *            执行的Shell命令
     * @return int [0:success]
     */
    private int runShellCommand(String strCommand) {
        // Returns 0 only when the command ran and exited with status 0; any other outcome is -1.
        int iRet = RETCODE_FAILED;

        // param check
        if (null == strCommand || strCommand.trim().isEmpty()) {
            logger.error("[websvr-frm] runShellCommand: param is null or empty.");
            return iRet;
        }

        Process proc = null;
        try {
            // Passing the string to bash -c lets the shell handle the quoting inside the sed
            // command.
            String[] cmds = new String[] { "/bin/bash", "-c", strCommand };
            proc = Runtime.getRuntime().exec(cmds);

            // Run a ErrorStream pumper to avoid that a output stream is full
            StreamPumper errorPumper = new StreamPumper(proc.getErrorStream());
            // Run a InputStream Pumper to avoid that a output stream is full
            StreamPumper inputPumper = new StreamPumper(proc.getInputStream());

            // Both streams are drained while the process runs so that a full output pipe cannot
            // block it.
            errorPumper.start();
            inputPumper.start();

            int iExit = proc.waitFor();
            // Joining after waitFor makes sure each pumper has read all output before getData is
            // called.
            inputPumper.join();
            errorPumper.join();

            String errorData = errorPumper.getData();
            String inputData = inputPumper.getData();

            if (null != errorData && !errorData.isEmpty()) {
                logger.error("[websvr-frm] runShellCommand: ErrorStream():" + errorData);
            }
            if (null != inputData && !inputData.isEmpty()) {
                logger.info("[websvr-frm] runShellCommand: InputStream():" + inputData);
            }

            if (iExit == 0) {
                logger.log(NOTICE_LEVEL, "[websvr-frm] runShellCommand: excuteCMD success. Command: " + strCommand);
                iRet = RETCODE_SUCCESS;
            } else {
                logger.error("[websvr-frm] runShellCommand: excuteCMD failed. " + strCommand);
            }
        } catch (IOException e) {
            logger.error("[websvr-frm] runShellCommand: excuteCMD exception. " + strCommand, e);
        } catch (InterruptedException ie) {
            logger.error("[websvr-frm] runShellCommand: excuteCMD exception. " + strCommand, ie);
        } 

        return iRet;
    }

    /**
     * Set datasource db pool maxactive.
     * 
     * @param maxActive
     *            最大连接数
     * @return int 0:success
     */
    public int setJdbcMaxActive(int maxActive) {
        // Steps run in this order: range check, confirm the key exists, edit the file, then update
        // the live pool. If the pool update fails, the edited file stays changed and the method
        // returns -1.
        logger.log(NOTICE_LEVEL, "[websvr-frm] setJdbcMaxActive: enter.");

        // 校验参数
        if ((maxActive <= MAX_ACTIVE_LOW_LIMIT) || (maxActive > MAX_ACTIVE_UP_LIMIT)) {
            logger.error("[websvr-frm] setJdbcMaxActive: Parameter is not valid. maxActive: " + maxActive);
            return RETCODE_FAILED;
        }

        // 读取jdbc配置文件
        String strMaxActive = getJdbcMaxActive();
        // Null means the file could not be read or has no jdbc.maxActive line; stopping here
        // avoids running sed on a file it would not change.
        if (null == strMaxActive) {
            logger.error("[websvr-frm] setJdbcMaxActive: File jdbc.properties or jdbc.maxActive is not exist.");
            return RETCODE_FAILED;
        }

        // 执行替换命令行
        String strCommand = getShellCommand(maxActive);
        // Non-zero means the shell or sed failed; the live pool is then left unchanged.
        int iRet = runShellCommand(strCommand);
        if (RETCODE_SUCCESS != iRet) {
            logger.error("[websvr-frm] setJdbcMaxActive: Modify jdbc.properties failed. iRet:" + iRet);
            return iRet;
        }

        // 直接设置数据源的最大连接数
        int iRetCode = setDBMaxActive(maxActive);
        if (RETCODE_SUCCESS != iRetCode) {
            logger.error("[websvr-frm] setJdbcMaxActive: set datasource maxactive failed. iRetCode:" + iRetCode);
            return iRetCode;
        }

        // done
        logger.log(NOTICE_LEVEL, "[websvr-frm] setJdbcMaxActive: success. DBMaxActive is: " + maxActive);
        return RETCODE_SUCCESS;
    }

    /**
     * Set datasource maxactive in temporary memory.
     * 
     * @param iMaxActive
     *            连接池最大连接数
     * @return int 0 表示成功
     */
    public int setDBMaxActive(int iMaxActive) {
        // Changes only the pool in memory; returns -1 for an out-of-range value or when no data
        // source has been set.
        if ((iMaxActive <= MAX_ACTIVE_LOW_LIMIT) || (iMaxActive > MAX_ACTIVE_UP_LIMIT)) {
            logger.error("[websvr-frm] setDBMaxActive: Parameter is not valid. iMaxActive: " + iMaxActive);
            return RETCODE_FAILED;
        }

        if (null != dataSource) {
            dataSource.setMaxActive(iMaxActive);
            return RETCODE_SUCCESS;
        }

        return RETCODE_FAILED;
    }

    /**
     * Get datasource maxactive.
     * 
     * @return int
     */
    public int getDBMaxActive() {
        // Returns -1, the same value as RETCODE_FAILED, when no data source has been set.
        if (null != dataSource) {
            return dataSource.getMaxActive();
        }

        return RETCODE_FAILED;
    }

    /**
     * Get datasource current connected user count.
     * 
     * @return int
     */
    public int getDBNumActive() {
        // Reports the pool's active connection count, or -1 without a data source.
        if (null != dataSource) {
            return dataSource.getNumActive();
        }

        return RETCODE_FAILED;
    }

    /**
     * Read jdbc.maxActive from jdbc.properties file.
     * 
     * @return String
     */
    public String getJdbcMaxActive() {
        // Returns the raw jdbc.maxActive text from the current webapp's jdbc.properties, or null
        // when the file is missing, unreadable or has no such key.
        FileInputStream fileInputStream = null;

        try {
            fileInputStream = new FileInputStream(Normalizer.normalize(getJdbcProperties(), Normalizer.Form.NFKC));
            Properties pro = new Properties();
            pro.load(fileInputStream);
            return pro.getProperty(STR_JDBC_MAX_ACTIVE);

        } catch (FileNotFoundException e) {
            logger.error("[websvr-frm] getJdbcMaxActive: FileNotFoundException.", e);
        } catch (IOException e) {
            logger.error("[websvr-frm] getJdbcMaxActive: IOException.", e);
        } finally {
            try {
                if (null != fileInputStream) {
                    // Closed in finally so that the return inside try still releases the stream.
                    fileInputStream.close();
                }
            } catch (IOException e) {
                logger.error("[websvr-frm] getJdbcMaxActive: fileInputStream close exception", e);
            }
        }

        return null;
    }

    /**
     * Accepts null and logs close errors instead of throwing, so an exception raised in a finally
     * block cannot replace the caller's result.
     */
    private void closeReader(Reader reader) {
        if (reader != null) {
            try {
                reader.close();
            } catch (IOException e) {
                logger.error("[websvr-frm] close reader error!", e);
            }
        }
    }
}
