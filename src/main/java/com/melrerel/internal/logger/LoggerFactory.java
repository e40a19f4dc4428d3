package com.melrerel.internal.logger;

public class LoggerFactory {

    /**
     * Both loggers are shared and differ only in tag, so logcat can filter each by tag.
     */
    private static final Logger LOGGER = new Logger("Melrerel");
    private static final Logger DEV_LOGGER = new Logger("MelrerelDev");

    /**
     * @return the logger for what the library's user should see.
     */
    public static Logger getLogger() {
        return LOGGER;
    }

    /**
     * @return the logger for the library's developers.
     */
    public static Logger getDevLogger() {
        return DEV_LOGGER;
    }
}
