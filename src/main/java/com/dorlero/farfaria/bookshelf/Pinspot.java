package com.dorlero.farfaria.bookshelf;

public class Pinspot {
    public long startMillis = 0;
    public int begin = 0;
    public int length = 0;


    /**
     * Parses "startMillis:begin:length", e.g. "60000:3:7"; other field counts leave zeros.
     * previous adds time and begin, never length.
     */
    public Pinspot(String entry, Pinspot previous) {
        String split[] = entry.split(":");
        if (split.length == 3) {
            startMillis = Long.parseLong(split[0]);
            begin = Integer.parseInt(split[1]);
            length = Integer.parseInt(split[2]);
        }

        if (previous != null) {
            startMillis += previous.startMillis;
            begin += previous.begin;
        }
    }
}
