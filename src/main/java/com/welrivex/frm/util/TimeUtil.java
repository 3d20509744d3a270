package com.welrivex.frm.util;

import java.text.SimpleDateFormat;
import java.util.Calendar;

import org.apache.commons.lang.StringUtils;

/**
 * <p>
 * Title: TimeUtil.java
 * </p>
 * <p>
 * Description: Time tools
 * </p>
 */
public class TimeUtil
{

	private static Log4jUtil logger = Log4jUtil.getLogger(TimeUtil.class);

	private static final int MILLIS_PER_SECOND = 1000;

	/****
	 * get date string from time in seconds with the default date format : yyyy-MM-dd HH:mm:ss
	 * 
	 * @param utcSeconds
	 * @return
	 */
	public static String getLocalTime(long utcSeconds)
	{
		return getLocalTime(utcSeconds, null);
	}

	/**
	 * Formats in the JVM default time zone. For example, with UTC as default, 0 gives "1970-01-01
	 * 00:00:00". An empty or null format uses that default pattern. An invalid pattern logs and
	 * returns "".
	 */
	public static String getLocalTime(long utcSeconds, String dateFormat)
	{
		String localTime = "";
		if (StringUtils.isEmpty(dateFormat))
		{
			dateFormat = "yyyy-MM-dd HH:mm:ss";
		}
		try
		{
			Calendar c = Calendar.getInstance();
			// Converts seconds to milliseconds, so 1 becomes 1000.
			c.setTimeInMillis(utcSeconds * MILLIS_PER_SECOND);
			SimpleDateFormat sdf = new SimpleDateFormat(dateFormat);
			localTime = sdf.format(c.getTime());

			//append DST flag when local time is in daylight saving time.
			if (c.getTimeZone().inDaylightTime(c.getTime()) && !"yyyy-MM-dd".equalsIgnoreCase(dateFormat))
			{
				localTime += "(DST)";
			}
		}
		catch (IllegalArgumentException e)
		{
			logger.error("The dateFormat(" + dateFormat + ") is invalid: " + e.toString());
		}
		return localTime;
	}
}
