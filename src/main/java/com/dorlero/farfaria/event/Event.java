/*
 * Turns events to and from one text line each, in the form version|timestamp|name|data, and whole
 * logs to and from newline-separated text. parseAll splits the text into lines and keeps only the
 * lines parse accepts. serializeAll joins serialize output with newlines and rejects any event
 * whose line holds a newline, so its output always splits back into the same events.
 */
package com.dorlero.farfaria.event;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

public class Event {
    private final int version;
    private final long timestamp;
    private final String name;
    private final String data;

    private Event(final int version, final long timestamp, final String name, final String data) {
        this.version = version;
        this.timestamp = timestamp;
        this.name = name;
        this.data = data;
    }

    public static Event parse(final String str) {
        // The limit of 4 stops splitting after the third bar, so data may itself contain bars:
        // "1|100|open|a|b" gives name "open" and data "a|b".
        String[] components = str.split(Pattern.quote("|"), 4);

        if (components.length == 0) {
            return null;

        } else {
            int version;

            try {
                // An empty line fails here with NumberFormatException, which is how parseAll skips
                // blank lines.
                version = Integer.parseInt(components[0]);
            } catch (NumberFormatException e) {
                // unparseable version: skip the event
                return null;
            }

            if (version != 1) {
                // unsupported version
                return null;
            }

            if (components.length != 4) {
                return null;
            }

            // Unlike the version, a non-numeric timestamp is not caught here, so its
            // NumberFormatException reaches the caller, including parseAll.
            long timestamp = Long.parseLong(components[1]);
            String name = components[2];
            String data = components[3];

            return new Event(version, timestamp, name, data);
        }
    }

    public String getName() {
        return name;
    }

    public long getTimestamp() {
        return timestamp;
    }

    protected int getVersion() {
        return version;
    }

    public String getData() {
        return data;
    }

    public String serialize() {
        StringBuilder builder = new StringBuilder();
        builder.append(getVersion());
        builder.append("|");
        builder.append(getTimestamp());
        builder.append("|");
        builder.append(getName());
        builder.append("|");
        builder.append(getData());
        return builder.toString();
    }

    public static List<Event> parseAll(final String str) {
        // Empty input gives one empty line, which parse rejects, so the result is an empty list.
        String[] components = str.split("\n");

        List<Event> events = new ArrayList<>();

        for (String component : components) {
            Event event = parse(component);
            if (event != null) {
                events.add(event);
            }
        }

        return events;
    }

    public static String serializeAll(final Iterable<Event> events) {
        StringBuilder builder = new StringBuilder();

        for (Event event : events) {
            String str = event.serialize();
            if (str.contains("\n")) {
                throw new RuntimeException("Event string contains a newline.");
            }
            builder.append(str);
            builder.append("\n");
        }

        // The trim drops the final newline; with no events the result is the empty string.
        return builder.toString().trim();
    }
}
