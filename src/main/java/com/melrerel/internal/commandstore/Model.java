package com.melrerel.internal.commandstore;

/**
 * A state kept in a {@link PersistentSnapshotCommandStore}.
 */
public interface Model {

    /**
     * Must not share changeable parts with this model, since callers may change the copy freely.
     */
    Model copy();
}
