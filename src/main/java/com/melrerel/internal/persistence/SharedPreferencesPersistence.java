/*
 * Stores the library's strings in a private SharedPreferences file so they survive app restarts; a
 * key that was never saved loads as null.
 */
package com.melrerel.internal.persistence;

import android.content.Context;
import android.content.SharedPreferences;

public class SharedPreferencesPersistence implements Persistence {

    private static final String PREFERENCES_NAME = "com.melrerel.persistence";
    private final SharedPreferences preferences;

    public SharedPreferencesPersistence(Context context) {
        preferences = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
    }

    @Override
    public String load(String key) {
        return preferences.getString(key, null);
    }

    @Override
    public void save(String key, String value) {
        // commit writes synchronously, so the value is stored by the time save returns.
        preferences.edit().putString(key, value).commit();
    }
}
