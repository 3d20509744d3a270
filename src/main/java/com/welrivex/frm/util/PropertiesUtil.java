/*
 * Loads properties files by path and caches each loaded set in a static table keyed by the exact
 * path string. getProperties tries the path as a file on disk first, then as a classpath resource.
 * getPropertyValue checks its arguments and reads one key from that set. getWebServerName reads
 * one key from a fixed config path and turns a missing value into an empty string.
 */
package com.welrivex.frm.util;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Properties;

import org.apache.commons.lang.StringUtils;

public final class PropertiesUtil
{
	private static Log4jUtil log = Log4jUtil.getLogger(PropertiesUtil.class);

	private static PropertiesUtil propertiesUtil = new PropertiesUtil();

	/**
	 * Entries are never removed, so a file loaded once is not reread for the life of the process,
	 * even if it changes on disk.
	 */
	private static Hashtable<String, Properties> register = new Hashtable<String, Properties>();

	private PropertiesUtil()
	{
	}

	public static PropertiesUtil getInstance()
	{
		return propertiesUtil;
	}

	public static Properties getProperties(String fileName)
	{
		InputStream inputStream = null;
		Properties properties = null;
		try
		{
			properties = register.get(fileName);
			if (null == properties)
			{
				try
				{
					inputStream = new FileInputStream(fileName);
				}
				catch (FileNotFoundException e)
				{
					// A relative name such as "a.properties" becomes "/a.properties", so the
					// resource is looked up from the classpath root rather than this class's
					// package.
					if (fileName.startsWith("/"))
					{
						inputStream = PropertiesUtil.class.getResourceAsStream(fileName);
					}
					else
					{
						inputStream = PropertiesUtil.class.getResourceAsStream("/" + fileName);
					}
				}
				catch (SecurityException e)
				{
					if (fileName.startsWith("/"))
					{
						inputStream = PropertiesUtil.class.getResourceAsStream(fileName);
					}
					else
					{
						inputStream = PropertiesUtil.class.getResourceAsStream("/" + fileName);
					}
				}

				properties = new Properties();
				if (null == inputStream)
				{
					// neither on disk nor on the classpath: empty and uncached
					return properties;
				}
				// If load throws, the handlers below log the error and the partly filled
				// Properties is still returned but never cached, so the next call tries again.
				properties.load(inputStream);
				register.put(fileName, properties);
			}
		}
		catch (IOException e)
		{
			log.error("get properties Instance fails :" + e.toString());
		}
		catch (IllegalArgumentException e)
		{
			log.error("get properties Instance fails :" + e.toString());
		}
		finally
		{
			if (null != inputStream)
			{
				try
				{
					inputStream.close();
				}
				catch (IOException e1)
				{
					log.error("close  inputStream error : " + e1.toString());
				}
			}
		}
		return properties;
	}

	/**
	 * @param fileName properties file path
	 * @param strKey property key
	 * @return the property value, or null
	 */
	public String getPropertyValue(String fileName, String strKey)
	{
		if (StringUtils.isEmpty(fileName))
		{
			return null;
		}

		if (StringUtils.isEmpty(strKey))
		{
			return null;
		}

		Properties properties = getProperties(fileName);

		try
		{
			return properties.getProperty(strKey);
		}
		catch (SecurityException e)
		{
			log.error("read properties error :" + e.toString());
			return null;
		}

	}

	/*
	 * 获取webserver名字
	 */
	public String getWebServerName()
	{
		String serverConfigPath = "/ecmramfs/common/servercfg.shared/servercfg.cfg";
		String webserverName = getPropertyValue(serverConfigPath, "ServerName");
		log.info("PropertiesUtil:getWebServerName:webserverName = " + webserverName);

		if (webserverName == null)
		{
			// A missing file or key gives "" rather than null, so callers of this method need no
			// null check.
			webserverName = "";
		}

		return webserverName;

	}
}
