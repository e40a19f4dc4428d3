/*
 * Wires the library's parts by hand, as an app would: an event bus, a network manager, a queue
 * persisted in SharedPreferences and a request producer feed an analytics engine. The engine then
 * gets one push statistic and one event for each name in the events property. The run ends only
 * once the queue is empty, and then it prints that all events were sent.
 */
package com.melrerel.example;

import android.app.Application;

import com.melrerel.analytics.Event;
import com.melrerel.internal.analytics.PersistedCommandWrapperEventQueue;
import com.melrerel.internal.analytics.SimpleAnalyticsEngine;
import com.melrerel.internal.api.model.PushEvent;
import com.melrerel.internal.eventbus.EventBus;
import com.melrerel.internal.network.NetworkManager;
import com.melrerel.internal.network.request.NetworkRequestFactoryProducer;
import com.melrerel.internal.persistence.SharedPreferencesPersistence;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Collections;

/**
 * The library's example, with Robolectric as its Android host. Run it against a server, such as
 * the stand-in stubs/AnalyticsServer.java:
 * mvn -q test -Dtest=AnalyticsExample -Dserver.url=http://127.0.0.1:PORT -Devents=NAME,NAME -Dpush=PUSH_ID
 */
@RunWith(RobolectricTestRunner.class)
public class AnalyticsExample {

    @Test
    public void reportToTheServer() throws InterruptedException {
        Application context = RuntimeEnvironment.getApplication();
        EventBus eventBus = new EventBus();
        NetworkManager networkManager = new NetworkManager(context, eventBus);
        PersistedCommandWrapperEventQueue queue = new PersistedCommandWrapperEventQueue(new SharedPreferencesPersistence(context));
        // The URL is used as given, and /statistics or /events is appended straight to it, so it
        // should have no trailing slash.
        NetworkRequestFactoryProducer producer = new NetworkRequestFactoryProducer(System.getProperty("server.url"));
        SimpleAnalyticsEngine analytics = new SimpleAnalyticsEngine(queue, networkManager, eventBus, producer, null);

        String pushId = System.getProperty("push");
        analytics.reportPushEvent(new PushEvent(pushId, "opened"));
        System.out.println("reported push statistic: " + pushId + " opened");
        // The events property is split on commas: an empty property still gives one event, with an
        // empty name, and a missing property throws NullPointerException.
        for (String name : System.getProperty("events").split(",")) {
            analytics.reportEvent(new Event(name, Collections.singletonMap("source", "example")));
            System.out.println("reported event: " + name);
        }
        // Polls every 100 ms with no time limit, so the run lasts as long as sending does.
        while (!queue.isEmpty()) {
            Thread.sleep(100);
        }
        System.out.println("all events sent");
    }
}
