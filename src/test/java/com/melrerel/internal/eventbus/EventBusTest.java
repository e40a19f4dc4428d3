/*
 * Checks that the EventBus keeps what is published before anyone subscribes and hands it,
 * exceptions included, only to the first listener of that key.
 */
package com.melrerel.internal.eventbus;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class EventBusTest {

    private final List<String> heard = new ArrayList<>();

    private EventListener<Integer> listener(final String name) {
        return new EventListener<Integer>() {
            @Override
            public void onEvent(String key, Integer event) {
                heard.add(name + " " + key + " " + event);
            }

            @Override
            public void onException(String key, Exception e) {
                heard.add(name + " " + key + " " + e.getMessage());
            }
        };
    }

    @Test
    public void handsWhatCameBeforeASubscriberToTheNextOneOfThatKey() {
        EventBus eventBus = new EventBus();
        eventBus.publish("early", 1);
        eventBus.publish("early", new IOException("failed"));
        eventBus.subscribe(listener("a"), "early", Integer.class);
        eventBus.subscribe(listener("b"), "early", Integer.class);
        eventBus.subscribe(listener("c"), "other", Integer.class);
        eventBus.publish("early", 2);
        // Listener a takes both kept items when it subscribes, which empties the store, so b hears
        // only 2; c, on another key, hears nothing, and the exception arrives as its message.
        assertEquals(Arrays.asList("a early 1", "a early failed", "a early 2", "b early 2"), heard);
    }
}
