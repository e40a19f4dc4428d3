package com.melrerel.internal.model;

/**
 * The device model that device commands apply to.
 */
public class Device {
}
