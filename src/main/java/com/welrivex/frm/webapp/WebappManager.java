package com.welrivex.frm.webapp;

import com.welrivex.frm.util.Log4jUtil;

import java.net.URL;

/**
 * <P>
 * Title: WebappManager.java
 * </P>
 * 
 * <P>
 * Description: To get current WebApp Name.
 * </P>
 * 
 * 
 */
public final class WebappManager
{
	private static Log4jUtil logger = Log4jUtil.getLogger(WebappManager.class);

	private static WebappManager instance = null;

	private String currentWebApp = null;

	/**
	 * get webapp name from the location of this class, taking the folder just above /WEB-INF.<br>
	 * If this class is not located within /WEB-INF, log an error.<br>
	 */
	private WebappManager()
	{
		// contexts/WEB-INF/classes/com/welrivex/frm/webapp/WebappManager.class
		URL resUrl = WebappManager.class.getResource("");

		// replace '\' with '/' to make sure the path is ok within XP and Linux.
		String resPath = resUrl.toString().replace('\\', '/');
		// The last "/WEB-INF" is used. When none is found, the name stays null and
		// getCurrentWebapp returns null.
		int idx = resPath.lastIndexOf("/WEB-INF");
		if (idx < 0)
		{
			logger.error("WebappManager.class's location is not in folder[/WEB-INF], which is forbidden!");
			return;
		}

		// contexts/
		resPath = resPath.substring(0, idx);
		// Assuming resPath is ".../contexts", idx points at the slash before "contexts", so the
		// name is "contexts".
		idx = resPath.lastIndexOf('/');

		// contexts => hence current webapp name is "contexts"
		currentWebApp = resPath.substring(idx + 1);
	}

	/**************************************************************************************
	 * This method can help you get the WebappManager instance.
	 * 
	 * @return WebappManager
	 * 
	 **************************************************************************************/
	public synchronized static WebappManager getInstance()
	{
		if (instance == null)
		{
			instance = new WebappManager();
		}

		return instance;
	}

	/**************************************************************************************
	 * This method can help you get the current webapp name.
	 * 
	 * @return String
	 * 
	 **************************************************************************************/
	public String getCurrentWebapp()
	{
		if (logger.isInfoEnabled())
		{
			logger.info("current webapp is: " + currentWebApp);
		}

		return currentWebApp;
	}
}
