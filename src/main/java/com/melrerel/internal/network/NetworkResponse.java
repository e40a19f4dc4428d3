package com.melrerel.internal.network;

/**
 * A server's answer to a {@link NetworkRequest}.
 */
public class NetworkResponse {

    private final int statusCode;
    private final String body;

    /**
     * The body is the whole response, decoded as UTF-8.
     */
    public NetworkResponse(int statusCode, String body) {
        this.statusCode = statusCode;
        this.body = body;
    }
}
