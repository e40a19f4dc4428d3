package com.melrerel.internal.network.request;

import com.melrerel.internal.api.command.Statistic;

/**
 * Gives the request factory for a model: a {@link Statistic} goes to the server's /statistics,
 * an analytics event to its /events.
 */
public class NetworkRequestFactoryProducer {

    private final String serverUrl;

    public NetworkRequestFactoryProducer(String serverUrl) {
        this.serverUrl = serverUrl;
    }

    public NetworkRequestFactory getNetworkRequestFactory(Object model) {
        // Any model that is not a Statistic, null included, goes to /events; a trailing slash on
        // serverUrl doubles.
        return new NetworkRequestFactory(serverUrl + (model instanceof Statistic ? "/statistics" : "/events"));
    }
}
