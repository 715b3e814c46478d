/*
 * Runs the offline cache at startup and unzips downloaded plugin packages. init compares the
 * stored last version code with the installed one. A newer install sets the first-launch flag, and
 * while that flag is set every plugin's copy-done flag is cleared before unzipAppCache.
 * unzipAppCache unzips each plugin through PluginNativeStorage, unless all plugins are copied and
 * no update is pending. unzipUpdatedPackages clears one plugin's copy-done flag and hands the
 * downloaded zip to PluginNativeStorage.replacePlugin. All methods are static synchronized, so
 * they lock on the class, and the static fields keep the values read at init.
 */
package com.garnonia.hyperion.core.hfcache;

import android.content.Context;
import android.webkit.WebView;

import com.garnonia.hyperion.core.hfcache.interfaces.HFCacheDownloadListener;
import com.garnonia.hyperion.core.hfcache.interfaces.HFCacheReplaceListener;
import com.garnonia.hyperion.core.hfcache.interfaces.HFCacheUnzipCacheListener;
import com.garnonia.hyperion.core.hfcache.manager.PluginNativeStorage;
import com.garnonia.hyperion.core.hfcache.model.HFCachePlugin;
import com.garnonia.hyperion.core.hflog.HFLogger;

import java.util.ArrayList;


public class CacheBootstrap {
    protected static final String TAG = CacheBootstrap.class.getSimpleName();

    @SuppressWarnings("WeakerAccess")
    public static String packageName = "";

    @SuppressWarnings("WeakerAccess")
    static int lastVersionCode = 0;
    @SuppressWarnings("WeakerAccess")
    static int latestVersionCode = 0;

    @SuppressWarnings("all")
    private static boolean hasInitialized = false;


    public static synchronized void init(Context context, CacheMemento cacheMemento, WebView webView, HFCacheUnzipCacheListener listener) {
        HFLogger.i(TAG, "init UnzipAssets start =======================");

        // A second call after a completed init also returns here, with the same log message, so
        // the unzip runs at most once per process.
        if (context == null || hasInitialized) {
            HFLogger.i(TAG, "There is no Context. Is this on the lock screen?");
            return;
        }

        if (cacheMemento == null) {
            HFLogger.e(TAG, "cacheMemento is null");
            return;
        }

        packageName = context.getPackageName();
        lastVersionCode = CacheUtils.getLastVersionCode(context);
        latestVersionCode = CacheUtils.getVersionCode(context);

        // The first-launch flag is only ever set to true here; init itself never clears it.
        if (latestVersionCode > lastVersionCode) {
            CacheUtils.setFirstLaunch(context, true);
        }
        // Clearing every copy-done flag makes areAllPluginsCopied report false, so unzipAppCache
        // does not skip the copy.
        if (CacheUtils.isFirstLaunch(context)) {
            HFLogger.i(TAG, "第一次运行离线缓存时进入");
            ArrayList<HFCachePlugin> plugins = cacheMemento.getPlugins();
            if (plugins != null) {
                for (HFCachePlugin plugin : plugins) {
                    CacheUtils.setCopyFileDone(context, plugin.getPluginId(), false);
                }
            }
        }


        unzipAppCache(context, cacheMemento, webView, listener);
        hasInitialized = true;
    }



    public static synchronized void unzipUpdatedPackages(Context context,
                                                         CacheMemento cacheMemento,
                                                         WebView webView,
                                                         HFCachePlugin plugin,
                                                         String bundleId,
                                                         boolean isWholePackage,
                                                         boolean persistPlugin,
                                                         boolean isDiffPackage,
                                                         HFCacheDownloadListener downloadListener,
                                                         HFCacheReplaceListener replaceListener) {
        HFLogger.i(TAG, "unzip updated packages start =======================");

        if (context == null) {
            HFLogger.i(TAG, "There is no Context. Is this on the lock screen?");
            // Callers still get a failure callback when the replacement cannot start.
            reportUnzipError(plugin, downloadListener);
            return;
        }

        if (cacheMemento == null) {
            HFLogger.e(TAG, "cacheMemento is null");
            reportUnzipError(plugin, downloadListener);
            return;
        }

        HFLogger.i(TAG, " 下载完 zip 包后解压该 zip 包");
        // Cleared before the replacement, so an unzipAppCache run in between does not treat this
        // plugin as already copied.
        CacheUtils.setCopyFileDone(context, plugin.getPluginId(), false);
        PluginNativeStorage pluginStorage = new PluginNativeStorage(context, plugin);
        pluginStorage.replacePlugin(cacheMemento,
                webView,
                plugin.getPluginId(),
                bundleId,
                isWholePackage,
                persistPlugin,
                isDiffPackage,
                downloadListener,
                replaceListener);
    }

    /**
     * Reports only when both the listener and the plugin are non-null, with failure code -5.
     */
    private static synchronized void reportUnzipError(HFCachePlugin plugin, HFCacheDownloadListener listener) {
        if (listener != null && plugin != null) {
            listener.onDownloadFailure(plugin.getPluginId(), -5);
        }
    }


    @SuppressWarnings({"rawtypes", "all"})
    private static synchronized void unzipAppCache(Context context, CacheMemento cacheMemento, WebView webView, HFCacheUnzipCacheListener listener) {
        if (context == null) {
            HFLogger.e(TAG, "context is null");
            return;
        }

        if (cacheMemento == null) {
            HFLogger.e(TAG, "cacheMemento is null");
            return;
        }

        // Nothing to unzip when every plugin was already copied and no update is pending
        if (CacheUtils.areAllPluginsCopied(context, cacheMemento) && !CacheUtils.hasUnAppliedUpdate(context)) {
            return;
        }

        HFLogger.i(TAG, "解压应用缓存");
        // Cleared before the loop, so this run counts as applying the pending update even if a
        // plugin's unzip later fails.
        CacheUtils.setHasUnAppliedUpdate(context, false);
        // Unlike init, this loop does not check getPlugins for null.
        for (HFCachePlugin plugin : cacheMemento.getPlugins()) {
            HFLogger.i(TAG, "解压应用插件 " + plugin.getPluginId() + " 的缓存");
            PluginNativeStorage pluginStorage = new PluginNativeStorage(context, plugin);
            pluginStorage.unzipCache(cacheMemento, webView, listener);
        }

    }
}
