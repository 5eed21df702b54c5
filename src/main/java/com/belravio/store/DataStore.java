/*
 * Lazily created singleton whose reset wipes the band's stored data.
 */
package com.belravio.store;

import android.content.Context;

import com.belravio.Blink;

/**
 * The band's data stored on the phone.
 */
public class DataStore {
    private static DataStore instance;

    private DataStore() {
    }

    public static DataStore getInstance() {
        if (instance == null) {
            instance = new DataStore();
        }
        return instance;
    }

    public void reset() {
        // clear() removes every key in band_data and apply() saves in the background; the default
        // preferences file that AppPreferences uses is left alone.
        Blink.getInstance().getSharedPreferences("band_data", Context.MODE_PRIVATE).edit().clear().apply();
    }
}
