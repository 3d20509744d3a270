package com.welrivex.frm.log;

import org.apache.log4j.Level;

/**
 * 日志级别类，继承自log4j的Level类
 * 
 *
 */
public class LogLevel extends Level 
{
    private static final long serialVersionUID = 123456L;

    /**
     * 构造方法
     * 
     * @param logLevel
     *            系统制定的int值
     * @param logName
     *            系统制定的名称
     * @param systemLogLevel
     *            系统log级别
     */
    public LogLevel(int logLevel, String logName, int systemLogLevel)
    {
        // Passes the values straight to log4j Level; the third argument is the syslog equivalent
        // level.
        super(logLevel, logName, systemLogLevel);
    }
}
