/*
 * Resolves the log directory through HFDeviceUtils.getAppCacheDir with a log subfolder, and a log
 * file path that is built once and then reused.
 */
package com.garnonia.hyperion.core.hflog;

import android.content.Context;
import android.text.TextUtils;

import com.garnonia.hyperion.core.hfutils.HFDeviceUtils;

import java.io.File;

class LogFiles {
    private static String cachedPath = null;
    private static String cachedName = null;

    public static File getLogDir(Context context) {
        return HFDeviceUtils.getAppCacheDir(context, "log");
    }

    public static String getLogPath(Context context) {
        // The first call fixes the name, e.g. time 1000 gives log_1000.txt; later calls return it
        // whatever context they pass.
        if (TextUtils.isEmpty(cachedPath)) {
            cachedPath = new File(getLogDir(context), "log_" + System.currentTimeMillis() + ".txt").getAbsolutePath();
        }
        return cachedPath;
    }
}
