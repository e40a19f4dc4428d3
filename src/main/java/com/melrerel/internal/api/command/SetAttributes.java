package com.melrerel.internal.api.command;

import com.melrerel.internal.command.Command;
import com.melrerel.internal.model.Device;

import java.util.Map;

/**
 * A command that reports its content as key-value attributes of the device.
 */
public abstract class SetAttributes extends Command<Device> {

    /**
     * Keys are attribute names; a value may be null.
     */
    public abstract Map<String, String> getKeyValuePairs();
}
