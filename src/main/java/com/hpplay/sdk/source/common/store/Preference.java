/*
 * Wraps one private SharedPreferences file, lelink_source_sdk, behind typed get and put pairs. The
 * file is opened lazily from Session's context the first time getInstance is called.
 */
package com.hpplay.sdk.source.common.store;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The SDK's settings, kept in the app's shared preferences.
 */
public class Preference {
    private static Preference instance;
    private final SharedPreferences preferences;

    private Preference(Context context) {
        preferences = context.getSharedPreferences("lelink_source_sdk", Context.MODE_PRIVATE);
    }

    /**
     * Needs Session.init to have run.
     */
    public static synchronized Preference getInstance() {
        if (instance == null) {
            // The context is captured once. Later Session.init calls do not change which file
            // object is used.
            instance = new Preference(Session.getInstance().context);
        }
        return instance;
    }

    public String get(String key) {
        // A key that was never stored reads as an empty string.
        return preferences.getString(key, "");
    }

    public boolean get(String key, boolean defValue) {
        return preferences.getBoolean(key, defValue);
    }

    public int get(String key, int defValue) {
        return preferences.getInt(key, defValue);
    }

    public void put(String key, String value) {
        // apply makes the value visible to get at once and writes it to disk in the background, so
        // it gives no success result.
        preferences.edit().putString(key, value).apply();
    }

    public void put(String key, boolean value) {
        preferences.edit().putBoolean(key, value).apply();
    }

    public void put(String key, int value) {
        preferences.edit().putInt(key, value).apply();
    }
}
