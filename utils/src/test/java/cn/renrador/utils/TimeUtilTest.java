/*
 * Sets the default time zone to Asia/Shanghai before each test and restores the saved zone
 * afterwards, so TimeUtil's formatted strings have fixed expected values.
 */
package cn.renrador.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.TimeZone;

@RunWith(RobolectricTestRunner.class)
public class TimeUtilTest {

    /**
     * Holds the zone that was in place before the test, so tearDown can restore it and later tests
     * in the same JVM do not run in Shanghai time.
     */
    private TimeZone mDefaultZone;

    @Before
    public void setUp() {
        mDefaultZone = TimeZone.getDefault();
        TimeZone.setDefault(TimeZone.getTimeZone("Asia/Shanghai"));
    }

    @After
    public void tearDown() {
        TimeZone.setDefault(mDefaultZone);
    }

    @Test
    public void formatsEpochMillisInDefaultZone() {
        // 1700000000000 ms is 2023-11-14 22:13:20 UTC, 2023-11-15 06:13:20 in Shanghai.
        assertEquals("20231115_061320", TimeUtil.TimeStamp2Date(1700000000000L, "yyyyMMdd_HHmmss"));
        assertEquals("2023-11-15 06:13", TimeUtil.getFormatedDateTime(1700000000000L));
        // The String overload reads its digits as epoch milliseconds and gives the same text as
        // the long form.
        assertEquals("2023-11-15 06:13", TimeUtil.getFormatedDateTime("1700000000000"));
        // Afternoon hours use the 24 hour clock.
        assertEquals("2023-11-15 18:13", TimeUtil.getFormatedDateTime(1700000000000L + 12 * 3600 * 1000L));
        // A string that is not a number makes the String overload throw NumberFormatException.
        try {
            TimeUtil.getFormatedDateTime("2023-11-15");
            fail("non-numeric input must throw");
        } catch (NumberFormatException expected) {
        }
    }

}
