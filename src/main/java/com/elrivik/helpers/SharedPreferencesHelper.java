/*
 * A lazily created singleton over the private "StickersPreferences" file, exposing only boolean
 * reads and writes.
 */
package com.elrivik.helpers;

import android.content.Context;
import android.content.SharedPreferences;

public class SharedPreferencesHelper {

    private static SharedPreferencesHelper instance;
    private final SharedPreferences preferences;

    private SharedPreferencesHelper(Context context) {
        preferences = context.getSharedPreferences("StickersPreferences", Context.MODE_PRIVATE);
    }

    public static SharedPreferencesHelper getInstance(Context context) {
        if (instance == null) {
            // The application context is kept rather than the caller's, so the singleton never
            // holds an activity; later calls ignore their context.
            instance = new SharedPreferencesHelper(context.getApplicationContext());
        }
        return instance;
    }

    public boolean getBooleanValue(String key, boolean defaultValue) {
        return preferences.getBoolean(key, defaultValue);
    }

    public void setBooleanValue(String key, boolean value) {
        // apply changes the in-memory value at once and writes to disk in the background.
        preferences.edit().putBoolean(key, value).apply();
    }
}
