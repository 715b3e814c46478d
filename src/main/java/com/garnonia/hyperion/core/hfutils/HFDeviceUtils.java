/*
 * Small device queries: storage state, app cache folders, network connectivity and the OS release
 * and model strings.
 */
package com.garnonia.hyperion.core.hfutils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Environment;

import java.io.File;

public class HFDeviceUtils {

    public static boolean sdAvailible() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * The folder name under the app's cache (external when mounted), made if missing.
     */
    public static File getAppCacheDir(Context context, String name) {
        // The external cache is used only when storage is mounted and getExternalCacheDir gives a
        // folder; otherwise the internal cache is used.
        File cache = sdAvailible() ? context.getExternalCacheDir() : null;
        File dir = new File(cache != null ? cache : context.getCacheDir(), name);
        dir.mkdirs();
        return dir;
    }

    public static File getPluginCacheDir(Context context, String name) {
        // Plugin folders sit directly in the same cache root as other app folders;
        // getPluginRootCacheDir gives the one named pluginCache.
        return getAppCacheDir(context, name);
    }

    public static File getPluginRootCacheDir(Context context) {
        return getPluginCacheDir(context, "pluginCache");
    }

    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // No connectivity service and no active network both count as unavailable.
        NetworkInfo info = manager == null ? null : manager.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    public static String getSystemVersion(Context context) {
        return Build.VERSION.RELEASE;
    }

    public static String getModel(Context context) {
        return Build.MODEL;
    }
}
