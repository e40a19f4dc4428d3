package com.melrerel.internal.persistence;

/**
 * Keeps strings under keys across restarts.
 */
public interface Persistence {

    /**
     * @return the string saved under the key, or null when nothing is saved.
     */
    String load(String key);

    /**
     * Overwrites any value already saved under the key.
     */
    void save(String key, String value);
}
