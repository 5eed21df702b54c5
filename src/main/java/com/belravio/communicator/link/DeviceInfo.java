/*
 * Static lookups of the connected device's MAC and name from app preferences.
 */
package com.belravio.communicator.link;

import com.belravio.AppConstants;
import com.belravio.AppPreferences;

public class DeviceInfo implements AppConstants {
    private static String cachedMac;

    @Deprecated
    public static String getConnectedDeviceMac() {
        // Only a non-null value is cached; a null is read again on the next call, and once cached,
        // later preference changes are not seen.
        if (cachedMac == null) {
            cachedMac = AppPreferences.getInstance().getString("connectedDeviceMac");
        }
        return cachedMac;
    }

    @Deprecated
    public static String getConnectedDeviceName() {
        return AppPreferences.getInstance().getString("connectedDeviceName");
    }
}
