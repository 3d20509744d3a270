/*
 * Holds one parsed record of tomcat_config.config: its name, install path, ip, port, web path and
 * webapp list, each stored by its own setter and read back only by toString, which prints every
 * field.
 */
package com.welrivex.frm.util;

import java.util.List;

/**
 * <p>
 * Title: TomcatConfig.java
 * </p>
 * <p>
 * Description: one record of tomcat_config.config (name;path;ip;?;port;webpath;webapps;?;?)
 * </p>
 */
public class TomcatConfig
{
	private String name = null;

	private String path = null;

	private String ip = null;

	private String port = null;

	private String webpath = null;

	/**
	 * Names of the webapps under this record's web path; the list is kept as passed, so later
	 * changes made by the caller show here.
	 */
	private List<String> webapps = null;

	public void setName(String name)
	{
		this.name = name;
	}

	public void setPath(String path)
	{
		this.path = path;
	}

	public void setIp(String ip)
	{
		this.ip = ip;
	}

	public void setPort(String port)
	{
		this.port = port;
	}

	public void setWebpath(String webpath)
	{
		this.webpath = webpath;
	}

	public void setWebapps(List<String> webapps)
	{
		this.webapps = webapps;
	}

	@Override
	public String toString()
	{
		return "name=" + name + ", path=" + path + ", ip=" + ip + ", port=" + port + ", webpath=" + webpath
				+ ", webapps=" + webapps;
	}
}
