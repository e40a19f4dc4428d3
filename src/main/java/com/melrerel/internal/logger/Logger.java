package com.melrerel.internal.logger;

import android.text.TextUtils;
import android.util.Log;

public class Logger {

    private final String tag;

    Logger(String tag) {
        this.tag = tag;
    }

    /**
     * Writes the parts, separated by spaces, as one debug line.
     */
    public void d(Object... parts) {
        // Each part is written through its string form, so a null part shows as "null".
        Log.d(tag, TextUtils.join(" ", parts));
    }

    public void e(Throwable throwable) {
        Log.e(tag, String.valueOf(throwable), throwable);
    }
}
