package com.melrerel.analytics;

import java.util.Map;

/**
 * An analytics event: a name and string attributes, with the time it was created, since it may be
 * sent much later, after a restart.
 */
public class Event {

    private final String name;
    private final Map<String, String> attributes;
    private final long timestamp;

    public Event(String name, Map<String, String> attributes) {
        this.name = name;
        this.attributes = attributes;
        // Taken when the event is made, not when it is sent, so a queued event keeps its own time.
        this.timestamp = System.currentTimeMillis();
    }
}
