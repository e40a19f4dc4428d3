package com.melrerel.internal.eventbus;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Hands what is published under a key to every listener of that key. What is published under a
 * key that has no listener yet is kept for the next listener that subscribes to it, since a
 * response can arrive before its caller subscribes.
 */
public class EventBus {

    private final Map<String, List<Subscription<?>>> subscriptions = new HashMap<>();
    /**
     * Events published under a key that has no subscriber yet, in publish order.
     */
    private final Map<String, List<Object>> unheard = new HashMap<>();

    public <T> void subscribe(EventListener<T> listener, String key, Class<T> type) {
        Subscription<T> subscription = new Subscription<>(listener, type);
        List<Object> kept;
        synchronized (this) {
            if (!subscriptions.containsKey(key)) {
                subscriptions.put(key, new ArrayList<Subscription<?>>());
            }
            subscriptions.get(key).add(subscription);
            // Removing them means only the first subscriber of a key gets what was kept.
            kept = unheard.remove(key);
        }
        // Delivered outside the lock, so a listener may publish or subscribe from its callback.
        if (kept != null) {
            for (Object event : kept) {
                subscription.deliver(key, event);
            }
        }
    }

    /**
     * An {@link Exception} reaches the listeners' onException, anything else their onEvent.
     */
    public void publish(String key, Object event) {
        List<Subscription<?>> listeners;
        synchronized (this) {
            if (!subscriptions.containsKey(key)) {
                if (!unheard.containsKey(key)) {
                    unheard.put(key, new ArrayList<>());
                }
                unheard.get(key).add(event);
                return;
            }
            // Copied so listeners run without the lock and a subscribe during delivery leaves this
            // loop alone.
            listeners = new ArrayList<>(subscriptions.get(key));
        }
        for (Subscription<?> subscription : listeners) {
            subscription.deliver(key, event);
        }
    }

    private static class Subscription<T> {
        private final EventListener<T> listener;
        private final Class<T> type;

        Subscription(EventListener<T> listener, Class<T> type) {
            this.listener = listener;
            this.type = type;
        }

        void deliver(String key, Object event) {
            if (event instanceof Exception) {
                listener.onException(key, (Exception) event);
            } else {
                // A non-null event that is neither an Exception nor of this type throws
                // ClassCastException here.
                listener.onEvent(key, type.cast(event));
            }
        }
    }
}
