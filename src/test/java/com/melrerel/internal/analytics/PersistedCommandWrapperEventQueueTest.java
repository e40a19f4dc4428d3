/*
 * Checks the persisted queue's order and its behaviour across a restart: an empty queue gives
 * null, peek leaves the head in place, poll removes it, and a second queue over the same
 * preferences picks up where the first left off.
 */
package com.melrerel.internal.analytics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.robolectric.RuntimeEnvironment;

import com.google.gson.Gson;
import com.melrerel.analytics.Event;
import com.melrerel.internal.persistence.SharedPreferencesPersistence;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class PersistedCommandWrapperEventQueueTest {

    private final SharedPreferencesPersistence persistence = new SharedPreferencesPersistence(RuntimeEnvironment.getApplication());

    @Test
    public void keepsEventsInOrderAcrossARestart() {
        Event first = new Event("first", Collections.singletonMap("a", "1"));
        Event second = new Event("second", null);
        Event third = new Event("third", null);
        PersistedCommandWrapperEventQueue queue = new PersistedCommandWrapperEventQueue(persistence);
        assertTrue(queue.isEmpty());
        assertNull(queue.peek());
        assertNull(queue.poll());

        queue.add(first);
        queue.add(second);
        queue.add(third);
        // Two peeks in a row return the same object, which shows that peek removes nothing.
        assertSame(first, queue.peek());
        assertSame(first, queue.peek());
        assertSame(first, queue.poll());
        assertSame(second, queue.peek());

        // A new queue over the same persistence plays the part of a restart; it must hold second
        // and third but not first, which was already polled.
        PersistedCommandWrapperEventQueue restarted = new PersistedCommandWrapperEventQueue(persistence);
        Gson gson = new Gson();
        // Events come back as new objects read from storage, so they are compared by their JSON,
        // timestamp included, rather than by identity.
        assertEquals(gson.toJson(second), gson.toJson(restarted.poll()));
        assertEquals(gson.toJson(third), gson.toJson(restarted.poll()));
        assertTrue(restarted.isEmpty());
        assertNull(restarted.poll());
    }
}
