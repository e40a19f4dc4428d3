package com.melrerel.internal.command;

/**
 * A change to a model of type T; a command store applies it to its current state.
 */
public abstract class Command<T> {

    protected abstract String getCommandType();

    /**
     * Returns the new state; it gets null while no state exists yet.
     */
    public abstract T apply(T model);
}
