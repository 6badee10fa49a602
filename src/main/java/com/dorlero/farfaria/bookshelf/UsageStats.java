package com.dorlero.farfaria.bookshelf;

public class UsageStats {
    public long totalMillis = 0;
    public int sessions = 0;
    public int score = 0;


    /**
     * Parses "totalMillis:sessions:score", e.g. "60000:3:7"; other field counts leave zeros.
     * related adds time and sessions, never score.
     */
    public UsageStats(String input, UsageStats related) {
        String split[] = input.split(":");
        if (split.length == 3) {
            totalMillis = Long.parseLong(split[0]);
            sessions = Integer.parseInt(split[1]);
            score = Integer.parseInt(split[2]);
        }

        if (related != null) {
            totalMillis += related.totalMillis;
            sessions += related.sessions;
        }
    }
}
