/*
 * Checks Log4jUtil through LogCapture. Line breaks are removed from messages, an SQL argument is
 * logged as its own "SQL << " entry, and a custom level is written under its own name.
 */
package com.welrivex.tests;

import static org.junit.Assert.assertEquals;

import com.welrivex.frm.log.LogLevel;
import com.welrivex.frm.util.Log4jUtil;

import java.util.Arrays;

import org.junit.After;
import org.junit.Test;

public class Log4jUtilTest
{
    /**
     * JUnit makes a new instance for each test, so each test attaches its own capture, and
     * tearDown removes it.
     */
    private final LogCapture capture = LogCapture.attach();

    private final Log4jUtil logger = Log4jUtil.getLogger(Log4jUtilTest.class);

    @After
    public void tearDown()
    {
        capture.detach();
    }

    @Test
    public void stripsLineBreaksAndLogsSqlApart()
    {
        logger.info("forged\nline");
        logger.error("query failed\n", "select 1\nfrom t");
        assertEquals(Arrays.asList("INFO forgedline", "ERROR query failed", "ERROR SQL << select 1from t"), capture.lines);
    }

    @Test
    public void noticeIsWrittenUnderItsOwnName()
    {
        logger.log(new LogLevel(40000, "NOTICE", 128), "started");
        assertEquals(Arrays.asList("NOTICE started"), capture.lines);
    }
}
