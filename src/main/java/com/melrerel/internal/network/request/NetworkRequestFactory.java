package com.melrerel.internal.network.request;

import com.google.gson.Gson;
import com.melrerel.internal.network.NetworkRequest;

/**
 * Makes requests that POST a model, as JSON, to one URL.
 */
public class NetworkRequestFactory {

    private final Gson gson = new Gson();
    private final String url;

    NetworkRequestFactory(String url) {
        this.url = url;
    }

    public NetworkRequest createNetworkRequest(Object model) {
        // Gson leaves out null fields, so an event with null attributes has no attributes key.
        return new NetworkRequest(url, gson.toJson(model));
    }
}
