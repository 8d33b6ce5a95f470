/*
 * Checks DateTimeUtils.getDeltaHours: plus and minus 90 minutes give 1 and -1, so hours truncate
 * toward zero, and a null start counts as time zero, so 150 minutes gives 2.
 */
package io.dalvinia.ui;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import java.util.Date;

import io.dalvinia.ui.utils.DateTimeUtils;

public class DateTimeUtilsTest {

    @Test
    public void deltaHoursTruncateTowardZeroAndANullDateCountsAsZero() {
        Date start = new Date(1000000000000L);
        assertEquals(1, DateTimeUtils.getDeltaHours(start, new Date(start.getTime() + 90 * 60000)));
        assertEquals(-1, DateTimeUtils.getDeltaHours(start, new Date(start.getTime() - 90 * 60000)));
        assertEquals(2, DateTimeUtils.getDeltaHours(null, new Date(150 * 60000)));
    }
}
