/*
 * Works out when a redeemed item expires by parsing the redemption time and adding a duration read
 * from the term text. getExpiresAt is the entry point, and it throws a RuntimeException when
 * either part cannot be read.
 */
package com.dorlero.farfaria.catalog.model;

import org.joda.time.DateTime;
import org.joda.time.Duration;

import com.dorlero.farfaria.helpers.DateUtils;

public class Expiry {
    private String term;
    private String redeemed_at;

    /**
     * The term must be a count and a unit separated by one space. For example, "3 days" gives 3 ×
     * 86,400 s = 259,200,000 ms. Months count as 30 days and years as 365.
     */
    private Duration parseDuration() {
        String[] split = term.split(" ");
        long multiplier = Integer.parseInt(split[0]);
        String unit = split[1];
        long seconds;

        if (unit.startsWith("minute"))
            seconds = 60L;
        else if (unit.startsWith("day"))
            seconds = 24L * 60L * 60L;
        else if (unit.startsWith("month"))
            seconds = 30L * 24L * 60L * 60L;
        else if (unit.startsWith("year"))
            seconds = 365L * 24L * 60L * 60L;
        else
            throw new RuntimeException("unrecognised unit: " + unit);

        return new Duration(1000L * multiplier * seconds);
    }

    public DateTime getExpiresAt() {
        DateTime redeemedAt = DateUtils.parseDateTime(redeemed_at);
        if (redeemedAt == null)
            throw new RuntimeException("redeemed_at could not be parsed");

        Duration duration = parseDuration();
        DateTime endDate = redeemedAt.plus(duration);

        return endDate;
    }
}
