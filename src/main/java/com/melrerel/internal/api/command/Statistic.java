package com.melrerel.internal.api.command;

import com.melrerel.internal.api.model.PushEvent;

/**
 * The push statistic posted to the server for a {@link PushEvent}.
 */
public class Statistic {

    /**
     * These field names become the JSON keys posted, e.g. "pushId".
     */
    private final String pushId;
    private final String action;

    public Statistic(PushEvent pushEvent) {
        this.pushId = pushEvent.getPushId();
        this.action = pushEvent.getAction();
    }
}
