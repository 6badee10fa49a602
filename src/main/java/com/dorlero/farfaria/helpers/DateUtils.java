/*
 * Static helpers that parse and print ISO-8601 Joda DateTime values, format Calendar dates, read
 * the local zone offset and count whole hours between two times.
 */
package com.dorlero.farfaria.helpers;

import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

import org.joda.time.DateTime;
import org.joda.time.Duration;
import org.joda.time.format.DateTimeFormatter;
import org.joda.time.format.ISODateTimeFormat;

public class DateUtils {

    final private static DateTimeFormatter isoParser = ISODateTimeFormat.dateTimeParser();

    final private static DateTimeFormatter isoNoMillisFormatter = ISODateTimeFormat.dateTimeNoMillis();

    /**
     * Accepts any ISO form the parser knows, with or without a time or offset, and throws
     * IllegalArgumentException on text it can't parse.
     */
    public static DateTime parseDateTime(String text) {
        return isoParser.parseDateTime(text);
    }

    /**
     * Prints without milliseconds, so a value parsed with milliseconds doesn't round-trip exactly.
     */
    public static String formatDateTime(DateTime dateTime) {
        return isoNoMillisFormatter.print(dateTime);
    }

    public static String formatDate(Calendar calendar) {
        if (calendar == null) {
            return null;
        }
        // Calendar months are 0-based, hence the +1; a null calendar gives null.
        return String.format("%04d-%02d-%02d", calendar.get(Calendar.YEAR),
                                calendar.get(Calendar.MONTH) + 1,
                                calendar.get(Calendar.DAY_OF_MONTH));
    }

    public static int getTimeZoneOffsetSeconds() {
        TimeZone tz = TimeZone.getDefault();
        Date now = new Date();
        // Gives the offset at the current instant, so daylight time is included; 3600000 ms
        // becomes 3600 seconds.
        return tz.getOffset(now.getTime()) / 1000;
    }

    public static long hoursBetween(DateTime one, DateTime two) {
        Duration d = new Duration(one, two);
        // Truncates toward zero and is negative when two is before one; 90 minutes gives 1, and
        // -90 minutes gives -1.
        return d.getStandardHours();
    }
}
