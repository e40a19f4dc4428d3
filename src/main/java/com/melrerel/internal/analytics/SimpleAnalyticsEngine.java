/*
 * Sends reported analytics events to the network one at a time, in queue order. reportEvent
 * enqueues an event and calls processEvents, which hands an EventProcessingWorker to a
 * single-threaded executor only while Status shows the network is available and no request is in
 * flight. The worker peeks the head, sends it and subscribes to that request's response key. The
 * response listener then removes the event, on success or on error, clears the in-flight flag and
 * starts the next round. Connectivity events from the event bus set or clear the network flag, and
 * restart processing when the network returns.
 */
package com.melrerel.internal.analytics;

import com.melrerel.analytics.Event;
import com.melrerel.internal.api.command.Statistic;
import com.melrerel.internal.api.model.PushEvent;
import com.melrerel.internal.eventbus.EventBus;
import com.melrerel.internal.eventbus.EventListener;
import com.melrerel.internal.logger.Logger;
import com.melrerel.internal.logger.LoggerFactory;
import com.melrerel.internal.network.NetworkManager;
import com.melrerel.internal.network.NetworkRequest;
import com.melrerel.internal.network.NetworkResponse;
import com.melrerel.internal.network.exception.NoNetworkException;
import com.melrerel.internal.network.request.NetworkRequestFactoryProducer;
import com.melrerel.internal.util.NamedThreadsFactory;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.net.ssl.SSLSocketFactory;

public class SimpleAnalyticsEngine implements Analytics {

    private final Logger log = LoggerFactory.getLogger();
    private final Logger devLog = LoggerFactory.getDevLogger();
    /**
     * One thread, so workers never run at the same time.
     */
    private final ExecutorService eventProcessingExecutor = Executors.newSingleThreadExecutor(new NamedThreadsFactory("Analytics thread"));
    /**
     * Begins in READY_STATE, so the network is taken as available until a NoNetworkException or a
     * false connectivity event clears it.
     */
    private final Status readyState = new Status();
    private final EventQueue eventQueue;
    private final NetworkManager networkManager;
    private final EventBus eventBus;
    private final NetworkRequestFactoryProducer networkRequestFactoryProducer;
    private SSLSocketFactory sslSocketFactory;

    public SimpleAnalyticsEngine(EventQueue eventQueue, NetworkManager networkManager, EventBus eventBus, NetworkRequestFactoryProducer networkRequestFactoryProducer, SSLSocketFactory sslSocketFactory) {
        this.eventQueue = eventQueue;
        this.networkManager = networkManager;
        this.eventBus = eventBus;
        this.networkRequestFactoryProducer = networkRequestFactoryProducer;
        this.sslSocketFactory = sslSocketFactory;
        eventBus.subscribe(networkStatusEventListener, "NetworkConnectivityListener.event.key", Boolean.class);
        // Starts sending any events already in the queue when the engine is created.
        processEvents();
    }

    @Override
    public void reportEvent(Event event) {
        devLog.d("report event", event);
        eventQueue.add(event);
        processEvents();
    }

    /**
     * Push events skip the queue and Status: the request is sent at once, and its response is not
     * tracked.
     */
    @Override
    public void reportPushEvent(PushEvent pushEvent) {
        Statistic statistic = new Statistic(pushEvent);
        NetworkRequest networkRequest = networkRequestFactoryProducer.getNetworkRequestFactory(statistic).createNetworkRequest(statistic);
        sendRequest(networkRequest);
    }

    /**
     * Unlike the worker's sendRequest, this discards the request id, so no response listener is
     * attached.
     */
    private void sendRequest(NetworkRequest networkRequest) {
        try {
            networkManager.sendRequest(networkRequest, null, sslSocketFactory);
        } catch (NoNetworkException e) {
            log.d("No network, waiting for network to continue sending events");
            // Only the network flag is cleared: an event request may still be in flight, and its
            // response or connectivity coming back calls processEvents again.
            readyState.clearState(Status.NETWORK_AVAILABLE);
        }
    }

    private EventListener<Boolean> networkStatusEventListener = new EventListener<Boolean>() {
        @Override
        public void onEvent(String key, Boolean event) {
            devLog.d("network connectivity: ", event);
            // True sets the network bit and tries to resume; false only clears it, and a request
            // already in flight still completes through its own listener.
            if (event) {
                readyState.setState(Status.NETWORK_AVAILABLE);
                processEvents();
            } else {
                readyState.clearState(Status.NETWORK_AVAILABLE);
            }
        }

        @Override
        public void onException(String key, Exception e) {
            devLog.e(e);
        }
    };

    private class EventProcessingWorker implements Runnable {

        @Override
        public void run() {
            // An empty queue clears the in-flight flag, so the next reportEvent can start
            // processing again.
            if (eventQueue.isEmpty()) {
                devLog.d("queue is empty. no more events.");
                readyState.clearState(Status.CURRENTLY_HANDLING_NETWORK_REQUEST);
            } else if (isReady()) {
                readyState.setState(Status.CURRENTLY_HANDLING_NETWORK_REQUEST);
                devLog.d("sending next event");
                sendNextEvent();
            } else {
                devLog.d("not ready, do nothing");
            }
        }

        private void sendNextEvent() {
            Event event = getEventToSend();
            devLog.d("sending event", event);
            NetworkRequest networkRequest = getRequestForEvent(event);
            sendRequest(networkRequest);
        }

        private Event getEventToSend() {
            // Peeks rather than polls, so the event stays at the head until the response listener
            // removes it.
            return eventQueue.peek();
        }

        private NetworkRequest getRequestForEvent(Event event) {
            return networkRequestFactoryProducer.getNetworkRequestFactory(event).createNetworkRequest(event);
        }


        /**
         * On NoNetworkException both flags are cleared and the event stays queued. State 0 becomes
         * 2 when connectivity reports true, which makes the engine ready again.
         */
        private void sendRequest(NetworkRequest networkRequest) {
            try {
                long requestId = networkManager.sendRequest(networkRequest, null, sslSocketFactory);
                subscribeToNetworkResponse(requestId);
            } catch (NoNetworkException e) {
                log.d("No network, waiting for network to continue sending events");
                readyState.clearState(Status.NETWORK_AVAILABLE);
                readyState.clearState(Status.CURRENTLY_HANDLING_NETWORK_REQUEST);
            }
        }

        private void subscribeToNetworkResponse(long requestId) {
            eventBus.subscribe(responseEventListener, NetworkManager.EventKeyBuilder.getKey(requestId), NetworkResponse.class);
        }
    }

    /**
     * Success and error both remove the head and continue, so an event that fails to send is
     * dropped, not retried.
     */
    private EventListener<NetworkResponse> responseEventListener = new EventListener<NetworkResponse>() {
        @Override
        public void onEvent(String key, NetworkResponse event) {
            devLog.d("event sent successfully");
            removeEventFromQueue();
            continueSendingEvents();
        }

        @Override
        public void onException(String key, Exception e) {
            log.d("Network error while sending event", key, e.getMessage());
            devLog.e(e);
            removeEventFromQueue();
            continueSendingEvents();
        }
    };

    /**
     * When not ready, nothing is scheduled; pending events wait for a response, a connectivity
     * change or a new report to call this again.
     */
    private void processEvents() {
        if (isReady()) {
            eventProcessingExecutor.execute(new EventProcessingWorker());
        }
    }

    protected boolean isReady() {
        return readyState.isReady();
    }

    /**
     * Removes the head, which is the event just sent, because only one request is in flight at a
     * time and add appends at the tail.
     */
    private void removeEventFromQueue() {
        eventQueue.poll();
    }

    private void continueSendingEvents() {
        // The in-flight flag must be cleared first; otherwise isReady is false and processEvents
        // would stop the chain.
        readyState.clearState(Status.CURRENTLY_HANDLING_NETWORK_REQUEST);
        processEvents();
    }

    protected class Status {

        /**
         * Bit values 2 and 4; state is their bitwise combination.
         */
        private static final int NETWORK_AVAILABLE = 1 << 1;
        private static final int CURRENTLY_HANDLING_NETWORK_REQUEST = 1 << 2;
        protected static final int READY_STATE = NETWORK_AVAILABLE;
        protected volatile int state = READY_STATE;

        /**
         * Ready only on an exact match with READY_STATE (2): network on and no request in flight.
         * State 6 (both bits) or 0 is not ready.
         */
        boolean isReady() {
            synchronized (SimpleAnalyticsEngine.this) {
                devLog.d(this);
                return state == READY_STATE;
            }
        }

        /**
         * state is volatile, but |= and &= are read-modify-write, so both run under the engine's
         * lock.
         */
        void setState(int part) {
            synchronized (SimpleAnalyticsEngine.this) {
                state |= part;
            }
        }

        void clearState(int part) {
            synchronized (SimpleAnalyticsEngine.this) {
                state &= ~part;
            }
        }

        @Override
        public String toString() {
            StringBuilder builder = new StringBuilder();
            builder.append("AnalyticsStatus: ")
                    .append("Network available: ").append((state & NETWORK_AVAILABLE) != 0).append("\n")
                    .append("currently handling request: ").append((state & CURRENTLY_HANDLING_NETWORK_REQUEST) != 0).append("\n");
            return builder.toString();
        }
    }

}
