package com.melrerel.internal.network;

/**
 * A JSON body to POST to a URL.
 */
public class NetworkRequest {

    private final String url;
    private final String body;

    /**
     * The body is sent as UTF-8 with a JSON content type.
     */
    public NetworkRequest(String url, String body) {
        this.url = url;
        this.body = body;
    }

    public String getUrl() {
        return url;
    }

    public String getBody() {
        return body;
    }
}
