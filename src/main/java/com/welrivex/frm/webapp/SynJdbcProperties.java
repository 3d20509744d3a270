package com.welrivex.frm.webapp;

import com.welrivex.frm.log.LogLevel;
import com.welrivex.frm.util.Log4jUtil;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import javax.annotation.PostConstruct;
import javax.annotation.PreDestroy;

import org.apache.log4j.Level;
import org.springframework.stereotype.Service;

/**
 * <p>
 * Title: SynJdbcProperties.java
 * </p>
 * <p>
 * Description: sync maxActive of jdbc.properties file to the datasource
 * </p>
 */
@Service("frmSynJdbcProperties")
public class SynJdbcProperties
{
	/**
	 * Custom level used so start, stop and success messages are written under their own NOTICE
	 * name.
	 */
	private static final Level NOTICE_LEVEL = new LogLevel(Level.ERROR_INT, "NOTICE", 128);

	private static final int INITIAL_DELAY_MINUTES = 3; // 首次延时 3 分钟
	private static final int PERIOD_DELAY_MINUTES = 60; // 程序运行周期 60 分钟
	private static final int MAX_ACTIVE_LOW_LIMIT = 0; // 最大连接数下限
	private static final int MAX_ACTIVE_UP_LIMIT = 300; // 最大连接数上限
	private static final int RETCODE_ERROR = -1;

	private static Log4jUtil logger = Log4jUtil.getLogger(SynJdbcProperties.class.getName());

	// scheduler for checking maxActive number in DataSource.
	private ScheduledExecutorService maxActiveScheduledPool = null;

	@PostConstruct
	public void init()
	{
		// do not need to start task for http server.
		if (!"httpd".equalsIgnoreCase(com.welrivex.extern.frm.WebappManager.getInstance().getCurrentWebapp()))
		{
			// maxActive synchronized scheduler
			maxActiveScheduledPool = Executors.newSingleThreadScheduledExecutor();
			// With a fixed delay, each run starts 60 minutes after the previous one ends; the
			// first starts 3 minutes after init. An unchecked exception escaping synDBMaxActive
			// stops all later runs.
			maxActiveScheduledPool.scheduleWithFixedDelay(new MaxActiveCheckRunnable(), INITIAL_DELAY_MINUTES,
					PERIOD_DELAY_MINUTES, TimeUnit.MINUTES);

			logger.log(NOTICE_LEVEL, "[websvr-frm] SynJdbcProperties Service Start...");
		}
	}

	@PreDestroy
	public void destroy()
	{
		// Also runs when init skipped scheduling; the null check below covers that case.
		logger.log(NOTICE_LEVEL, "[websvr-frm] SynJdbcProperties Service Stop...");
		try
		{
			if (null != maxActiveScheduledPool)
			{
				// Interrupts a run that is in progress.
				maxActiveScheduledPool.shutdownNow();
			}
		}
		catch (Exception e)
		{
			logger.error("[websvr-frm] maxActiveScheduledPool shut down error." + e.toString());
		}
	}

	/**
	 * 比较classes下的jdbc.properties文件maxActive值和DataSource的maxActive值,如果不一，就强制DataSource的maxActive同步为jdbc.properties中的maxActive值.
	 */
	private void synDBMaxActive()
	{
		logger.log(NOTICE_LEVEL, "[websvr-frm] synDBMaxActive enter.");

		com.welrivex.extern.frm.WebappManager webappManager = com.welrivex.extern.frm.WebappManager.getInstance();

		// get maxActive in jdbc.properties
		String strJdbcMaxActive = webappManager.getJdbcMaxActive();
		if (null == strJdbcMaxActive)
		{
			logger.error("[websvr-frm] synDBMaxActive: get maxActive in jdbc.properties failed.");
			return;
		}
		// otherwise
		int iJdbcMaxActive = 0;
		try
		{
			// Surrounding whitespace is not accepted and ends up in the catch below.
			iJdbcMaxActive = Integer.valueOf(strJdbcMaxActive);
		}
		catch (NumberFormatException e)
		{
			logger.error("[websvr-frm] synDBMaxActive: parse maxActive exception: " + strJdbcMaxActive + e.toString());
			return;
		}

		// check if the value in jdbc.properties is valid.
		if (iJdbcMaxActive <= MAX_ACTIVE_LOW_LIMIT || iJdbcMaxActive > MAX_ACTIVE_UP_LIMIT)
		{
			logger.error("[websvr-frm] synDBMaxActive: maxActive in jdbc.properties is not valid. iJdbcMaxActive: "
					+ iJdbcMaxActive);
			return;
		}

		// if it is valid, next.--- get maxActive value from DS
		int iDBMaxActive = webappManager.getDBMaxActive();
		if (RETCODE_ERROR == iDBMaxActive)
		{
			logger.error("[websvr-frm] synDBMaxActive: get maxActive in datasource failed.");
			return;
		}

		// otherwise, comparing values
		if (iDBMaxActive != iJdbcMaxActive)
		{
			// synchronize it to the DS maxActive value.
			int iRet = webappManager.setDBMaxActive(iJdbcMaxActive);
			if (RETCODE_ERROR == iRet)
			{
				logger.error("[websvr-frm] synDBMaxActive: set maxActive in datasource failed.");
				return;
			}
		}

		// everything is ok
		logger.log(NOTICE_LEVEL, "[websvr-frm] synDBMaxActive: success. DataSource maxActive:" + iJdbcMaxActive
				+ ", numActive:" + webappManager.getDBNumActive());
	}

	/**
	 * check maxActive job
	 */
	final private class MaxActiveCheckRunnable implements Runnable
	{
		@Override
		public void run()
		{
			synDBMaxActive();
		}
	}

}
