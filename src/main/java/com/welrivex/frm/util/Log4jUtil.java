/*
 * Wraps a log4j Logger so that every message sent through its logging methods is first turned into
 * a string with its newline characters removed, keeping one call to one output line. Each
 * getLogger call builds a new wrapper around the class or named logger. Each logging method cleans
 * its message through validateMessage and then passes it on at the matching level. The level
 * checks and the repository getter pass straight through.
 */
package com.welrivex.frm.util;

import org.apache.log4j.Logger;
import org.apache.log4j.Priority;
import org.apache.log4j.spi.LoggerRepository;

/**
 * <p>
 * Title: Log4jUtil.java
 * </p>
 * <p>
 * Description: Log wrapper that strips line breaks from messages
 * </p>
 */
public class Log4jUtil
{
	/**
	 * Used as a regex by replaceAll and as a literal by String.replace, and a single newline means
	 * the same either way.
	 */
	private static final String LOG_FORGING_REGEX = "\n";

	private Logger logger = null;

	private Log4jUtil(Class clazz)
	{
		logger = Logger.getLogger(clazz);
	}

	private Log4jUtil(String name)
	{
		logger = Logger.getLogger(name);
	}

	public static Log4jUtil getLogger(Class clazz)
	{
		return new Log4jUtil(clazz);
	}

	public static Log4jUtil getLogger(String name)
	{
		return new Log4jUtil(name);
	}

	public void info(Object message)
	{
		message = validateMessage(message);

		logger.info(message);
	}

	public void debug(Object message)
	{
		message = validateMessage(message);

		logger.debug(message);
	}

	public void error(Object message, String sql)
	{
		message = validateMessage(message);
		// The SQL text is cleaned separately and logged as a second error line, so a null sql
		// still logs as "SQL << null".
		sql = (null == sql ? null : sql.replace(LOG_FORGING_REGEX, ""));
		logger.error(message);
		logger.error("SQL << " + sql);
	}

	public void error(Object message)
	{
		message = validateMessage(message);

		logger.error(message);
	}

	public void error(Object message, Throwable throwable)
	{
		message = validateMessage(message);

		// Only the message is cleaned, and the throwable with its stack trace reaches log4j
		// unchanged.
		logger.error(message, throwable);
	}

	public void warn(Object message)
	{
		message = validateMessage(message);

		logger.warn(message);
	}

	public void log(Priority priority, Object message)
	{
		message = validateMessage(message);

		logger.log(priority, message);
	}

	public void log(Priority priority, Object message, Throwable throwable)
	{
		message = validateMessage(message);

		logger.log(priority, message, throwable);
	}

	public boolean isInfoEnabled()
	{
		return logger.isInfoEnabled();
	}

	public boolean isDebugEnabled()
	{
		return logger.isDebugEnabled();
	}

	/*
	 * Null-safe conversion to string with line breaks removed
	 */
	private String validateMessage(Object message)
	{
		return (null == message ? null : message.toString().replaceAll(LOG_FORGING_REGEX, ""));
	}

	public LoggerRepository getLoggerRepository()
	{
		return logger.getLoggerRepository();
	}
}
