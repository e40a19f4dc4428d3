/*
 * Runs the analytics engine against a local server built on the JDK's HttpServer, which records
 * each request as its path and body. The tests cover events sent in order and then removed, an
 * event answered with an error status being dropped, events persisted by an earlier queue being
 * sent, push statistics going straight to /statistics, and an event held while Robolectric reports
 * no network until a connectivity broadcast arrives. Each test builds its engine with startEngine
 * and then waits on received, which the server thread fills.
 */
package com.melrerel.internal.analytics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import com.melrerel.analytics.Event;
import com.melrerel.internal.api.model.PushEvent;
import com.melrerel.internal.eventbus.EventBus;
import com.melrerel.internal.network.NetworkManager;
import com.melrerel.internal.network.request.NetworkRequestFactoryProducer;
import com.melrerel.internal.persistence.SharedPreferencesPersistence;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.Collections;
import java.util.Scanner;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class SimpleAnalyticsEngineTest {

    private final Application context = RuntimeEnvironment.getApplication();
    private final ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
    /** "path body" of each request the server got, in arrival order. */
    private final BlockingQueue<String> received = new LinkedBlockingQueue<>();
    private HttpServer server;
    /**
     * Set by startEngine; awaitEmptyQueue reads it to tell when the engine has finished sending.
     */
    private EventQueue queue;

    @Before
    public void startServer() throws IOException {
        // Port 0 lets the system pick a free port, which startEngine reads back from the server's
        // address.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                // The \A delimiter makes next return the whole body as a single token.
                String body = new Scanner(exchange.getRequestBody(), "UTF-8").useDelimiter("\\A").next();
                received.add(exchange.getRequestURI().getPath() + " " + body);
                // Any body containing the JSON string "fail" gets 500, so an event named fail
                // fails; a length of -1 sends no response body.
                exchange.sendResponseHeaders(body.contains("\"fail\"") ? 500 : 200, -1);
                exchange.close();
            }
        });
        server.start();
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    private SimpleAnalyticsEngine startEngine() {
        EventBus eventBus = new EventBus();
        queue = new PersistedCommandWrapperEventQueue(new SharedPreferencesPersistence(context));
        String url = "http://127.0.0.1:" + server.getAddress().getPort();
        return new SimpleAnalyticsEngine(queue, new NetworkManager(context, eventBus), eventBus, new NetworkRequestFactoryProducer(url), null);
    }

    private String nextRequest() throws InterruptedException {
        // Waits up to 5 seconds, since requests arrive from the engine's network thread and not
        // the test thread.
        String request = received.poll(5, TimeUnit.SECONDS);
        assertTrue("no request arrived", request != null);
        return request;
    }

    private void awaitEmptyQueue() throws InterruptedException {
        // Tries 50 times at 100 ms, about 5 seconds in all, then asserts that the queue is empty.
        for (int i = 0; i < 50 && !queue.isEmpty(); i++) {
            Thread.sleep(100);
        }
        assertTrue(queue.isEmpty());
    }

    @Test
    public void postsReportedEventsInOrderAndRemovesThem() throws Exception {
        SimpleAnalyticsEngine engine = startEngine();
        engine.reportEvent(new Event("first", Collections.singletonMap("screen", "home")));
        engine.reportEvent(new Event("second", null));
        String first = nextRequest();
        // Gson writes Event's fields in declaration order, so name and attributes come first;
        // startsWith leaves out the timestamp that follows, because it changes from run to run.
        assertTrue(first, first.startsWith("/events {\"name\":\"first\",\"attributes\":{\"screen\":\"home\"}"));
        assertTrue(nextRequest().startsWith("/events {\"name\":\"second\""));
        awaitEmptyQueue();
    }

    @Test
    public void dropsAnEventThatGetsAnErrorStatusAndSendsTheNext() throws Exception {
        SimpleAnalyticsEngine engine = startEngine();
        // The 500 makes getInputStream throw, so this request's outcome is an IOException; the
        // test expects the event to be dropped and next to be sent after it.
        engine.reportEvent(new Event("fail", null));
        engine.reportEvent(new Event("next", null));
        assertTrue(nextRequest().startsWith("/events {\"name\":\"fail\""));
        assertTrue(nextRequest().startsWith("/events {\"name\":\"next\""));
        awaitEmptyQueue();
    }

    @Test
    public void sendsEventsLeftByAnEarlierRun() throws Exception {
        // A queue built before the engine plays the part of an earlier run; the engine's queue
        // reads the same preferences.
        EventQueue earlier = new PersistedCommandWrapperEventQueue(new SharedPreferencesPersistence(context));
        earlier.add(new Event("left", null));
        assertFalse(earlier.isEmpty());
        startEngine();
        assertTrue(nextRequest().startsWith("/events {\"name\":\"left\""));
        awaitEmptyQueue();
    }

    @Test
    public void postsAPushStatisticAtOnce() throws Exception {
        startEngine().reportPushEvent(new PushEvent("push-1", "opened"));
        // A statistic carries only pushId and action, with no timestamp, so the whole request can
        // be compared exactly.
        assertEquals("/statistics {\"pushId\":\"push-1\",\"action\":\"opened\"}", nextRequest());
    }

    @Test
    public void waitsForTheNetworkWithoutLosingTheEventToAPushStatistic() throws Exception {
        SimpleAnalyticsEngine engine = startEngine();
        NetworkInfo network = connectivityManager.getActiveNetworkInfo();
        // With no active network, isConnected returns false and sendRequest throws
        // NoNetworkException.
        shadowOf(connectivityManager).setActiveNetworkInfo(null);
        engine.reportEvent(new Event("waiting", null));
        // No request arrives within 300 ms, yet the event stays queued.
        assertNull(received.poll(300, TimeUnit.MILLISECONDS));
        assertFalse(queue.isEmpty());

        // The network is back, but the engine has not heard of it yet: the push statistic goes
        // out, and its response must not take the waiting event from the queue.
        shadowOf(connectivityManager).setActiveNetworkInfo(network);
        engine.reportPushEvent(new PushEvent("push-1", "opened"));
        assertTrue(nextRequest().startsWith("/statistics "));
        // Gives the statistic's response time to be handled before checking that the event is
        // still queued and unsent.
        Thread.sleep(300);
        assertFalse(queue.isEmpty());
        assertNull(received.poll());

        // The broadcast reaches the receiver NetworkManager registered, which publishes true on
        // the connectivity key; idling the main looper is what delivers it under Robolectric.
        context.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(nextRequest().startsWith("/events {\"name\":\"waiting\""));
        awaitEmptyQueue();
    }
}
