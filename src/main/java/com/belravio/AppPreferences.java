/*
 * Wraps the app's default shared preferences in a lazily created singleton that reads and writes
 * string values.
 */
package com.belravio;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/**
 * The app's default shared preferences.
 */
public class AppPreferences {
    private static AppPreferences instance;
    private final SharedPreferences preferences;

    /**
     * Takes its context from Blink.getInstance(), which Blink.onCreate sets, so the first
     * getInstance call must come after the application is created.
     */
    private AppPreferences() {
        preferences = PreferenceManager.getDefaultSharedPreferences(Blink.getInstance());
    }

    public static AppPreferences getInstance() {
        if (instance == null) {
            instance = new AppPreferences();
        }
        return instance;
    }

    public String getString(String key) {
        // Returns null when the key was never stored.
        return preferences.getString(key, null);
    }

    public void putString(String key, String value) {
        // apply() saves to storage in the background, but the new value can be read at once.
        preferences.edit().putString(key, value).apply();
    }
}
