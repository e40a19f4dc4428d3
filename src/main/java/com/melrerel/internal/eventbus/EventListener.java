/*
 * Receives what an EventBus publishes under a subscribed key: results or exceptions.
 */
package com.melrerel.internal.eventbus;

public interface EventListener<T> {

    void onEvent(String key, T event);

    void onException(String key, Exception e);
}
