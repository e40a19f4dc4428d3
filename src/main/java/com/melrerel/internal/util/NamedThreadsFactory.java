package com.melrerel.internal.util;

import java.util.concurrent.ThreadFactory;

/**
 * Gives every thread it makes the same name, so the library's threads can be told apart.
 */
public class NamedThreadsFactory implements ThreadFactory {

    private final String name;

    public NamedThreadsFactory(String name) {
        this.name = name;
    }

    @Override
    public Thread newThread(Runnable runnable) {
        // Every thread gets the same name, so a replacement thread in an executor keeps it.
        return new Thread(runnable, name);
    }
}
