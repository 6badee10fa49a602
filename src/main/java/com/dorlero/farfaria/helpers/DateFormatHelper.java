package com.dorlero.farfaria.helpers;

import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormat;

public class DateFormatHelper {

    /**
     * A date as the user reads it, e.g. "March 5, 2025".
     */
    public static String formatDate(DateTime dateTime) {
        return DateTimeFormat.forPattern("MMMM d, yyyy").print(dateTime);
    }
}
