package com.melrerel.internal.analytics;

import com.melrerel.analytics.Event;

/**
 * The events waiting to be sent, oldest first.
 */
public interface EventQueue {

    /**
     * Adds at the tail; peek and poll both read from the head.
     */
    void add(Event event);

    /**
     * @return the oldest event, left in the queue, or null when the queue is empty.
     */
    Event peek();

    /**
     * @return the oldest event, taken from the queue, or null when the queue is empty.
     */
    Event poll();

    boolean isEmpty();
}
