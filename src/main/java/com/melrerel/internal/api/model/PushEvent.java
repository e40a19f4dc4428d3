package com.melrerel.internal.api.model;

/**
 * What happened to a push notification, for example "opened".
 */
public class PushEvent {

    private final String pushId;
    private final String action;

    /**
     * pushId names the notification; action says what happened to it.
     */
    public PushEvent(String pushId, String action) {
        this.pushId = pushId;
        this.action = action;
    }

    public String getPushId() {
        return pushId;
    }

    public String getAction() {
        return action;
    }
}
