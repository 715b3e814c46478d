/*
 * Reads the telephony device id for the update check's device info; a null id and every exception,
 * including a denied permission, both give an empty string.
 */
package com.garnonia.hyperion.core.hfcache.utils;

import android.content.Context;
import android.telephony.TelephonyManager;

public class DeviceInfoUtils {

    /** The device id where the app may read it, else "". */
    public static String getImei(Context context) {
        try {
            TelephonyManager manager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            String id = manager.getDeviceId();
            return id == null ? "" : id;
        } catch (Exception e) {
            return "";
        }
    }
}
