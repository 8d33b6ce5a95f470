/*
 * Computes the whole hours between two dates, counting a null date as time 0; long division
 * truncates toward zero, so 90 minutes gives 1 and minus 90 minutes gives -1.
 */
package io.dalvinia.ui.utils;

import java.util.Date;

public final class DateTimeUtils {

    private static final long SECOND = 1000;
    private static final long MINUTE = 60 * SECOND;
    private static final long HOUR = 60 * MINUTE;

    private DateTimeUtils() {

    }

    public static long getDeltaHours(Date start, Date end) {
        long startTime = 0;
        long endTime = 0;
        if (start != null) {
            startTime = start.getTime();
        }
        if (end != null) {
            endTime = end.getTime();
        }
        return (endTime - startTime) / HOUR;
    }
}
