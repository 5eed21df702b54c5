/*
 * Lazily created singleton that checks a band address against the adapter's bonded devices.
 */
package com.belravio.bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;

/**
 * Knows which bands the phone is bonded with.
 */
public class BondManager {
    private static BondManager instance;

    private BondManager() {
    }

    public static BondManager getInstance() {
        if (instance == null) {
            instance = new BondManager();
        }
        return instance;
    }

    public boolean isBonded(String address) {
        // Addresses are compared without regard to case, so a lower-case address matches its
        // upper-case form; with no bonded devices the loop never runs and the result is false.
        for (BluetoothDevice device : BluetoothAdapter.getDefaultAdapter().getBondedDevices()) {
            if (device.getAddress().equalsIgnoreCase(address)) {
                return true;
            }
        }
        return false;
    }
}
