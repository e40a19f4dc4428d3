package com.melrerel.internal.network.exception;

/**
 * Thrown when a request is made while there is no connected network.
 */
public class NoNetworkException extends Exception {
}
