/*
 * Pins the default time zone to New York so that getLocalTime gives fixed text. It checks the
 * default pattern, custom patterns, the daylight-saving suffix and an invalid pattern.
 */
package com.welrivex.tests;

import static org.junit.Assert.assertEquals;

import com.welrivex.frm.util.TimeUtil;

import java.util.TimeZone;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class TimeUtilTest
{
    private static final long SUMMER_NOON_UTC = 1625140800L; // 2021-07-01 12:00:00 UTC

    private static final long WINTER_NOON_UTC = 1609502400L; // 2021-01-01 12:00:00 UTC

    private TimeZone saved;

    @Before
    public void setUp()
    {
        // The saved zone is put back after each test so other tests keep the JVM's default.
        saved = TimeZone.getDefault();
        TimeZone.setDefault(TimeZone.getTimeZone("America/New_York"));
    }

    @After
    public void tearDown()
    {
        TimeZone.setDefault(saved);
    }

    @Test
    public void formatsInTheLocalZoneAndMarksDaylightSaving()
    {
        // Trace: in summer New York is UTC-4, so 12:00 becomes 08:00 with "(DST)", and in winter
        // it is UTC-5, so 07:00 with no suffix.
        assertEquals("2021-07-01 08:00:00(DST)", TimeUtil.getLocalTime(SUMMER_NOON_UTC));
        assertEquals("2021-01-01 07:00:00", TimeUtil.getLocalTime(WINTER_NOON_UTC));
        // 3600 seconds earlier gives 07:00, and the suffix still follows an hour-only pattern,
        // though the date-only pattern below gets none.
        assertEquals("07:00(DST)", TimeUtil.getLocalTime(SUMMER_NOON_UTC - 3600, "HH:mm"));
        assertEquals("2021-07-01", TimeUtil.getLocalTime(SUMMER_NOON_UTC, "yyyy-MM-dd"));
    }

    @Test
    public void givesEmptyForABadPattern()
    {
        // An invalid pattern yields an empty string rather than an exception.
        assertEquals("", TimeUtil.getLocalTime(SUMMER_NOON_UTC, "qq"));
    }
}
