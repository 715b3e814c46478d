/*
 * Keeps the plugins the update server marks useOnline and serves their files to a WebView from a
 * per-plugin folder under the app's onlineCache directory. checkUpdate posts a FetchManifest, and
 * its success callback replaces the list. interceptRequest then matches a request URL to a plugin
 * by base URL and looks up the relative path in that plugin's file map. It reads the stored file
 * when its short MD5 matches, or else fetches and stores it. The list is copy-on-write, so lookups
 * can iterate it without a lock while a callback replaces it.
 */
package com.garnonia.hyperion.core.hfcache;

import android.content.Context;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;

import com.garnonia.hyperion.core.hfasynchttp.http.HFBaseCallback;
import com.garnonia.hyperion.core.hfasynchttp.http.HFRequestParam;
import com.garnonia.hyperion.core.hfcache.bean.CacheManifest;
import com.garnonia.hyperion.core.hfcache.bean.CachePlugin;
import com.garnonia.hyperion.core.hfcache.model.ExtraInfo;
import com.garnonia.hyperion.core.hfcache.model.FetchManifest;
import com.garnonia.hyperion.core.hfcache.model.FetchManifestPlugin;
import com.garnonia.hyperion.core.hfcache.utils.DeviceInfoUtils;
import com.garnonia.hyperion.core.hfjson.HFJson;
import com.garnonia.hyperion.core.hflog.HFLogger;
import com.garnonia.hyperion.core.hfutils.HFDeviceUtils;
import com.garnonia.hyperion.core.hfutils.HFFileUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The online plugins: the update server lists them, their pages load from the network, and their
 * files are kept in an online cache folder, fetched again when the short MD5 differs from the
 * server's. The server is HFCache.updateServer_STG in debug, else updateServer_PRD; the system
 * property "hfcache.updateServer" points it elsewhere.
 */
class PluginCacheManager {

    private static final String TAG = PluginCacheManager.class.getSimpleName();
    static final String UPDATE_SERVER_PROPERTY = "hfcache.updateServer";

    private final HFCache hfCache;
    private final List<CachePlugin> onlinePlugins = new CopyOnWriteArrayList<CachePlugin>();

    PluginCacheManager(HFCache hfCache) {
        this.hfCache = hfCache;
    }

    /**
     * Read on every check, so a system property set at runtime redirects the next checkUpdate;
     * without it, the debug flag picks the staging or production server.
     */
    private String updateServer() {
        return System.getProperty(UPDATE_SERVER_PROPERTY,
                hfCache.isDebug() ? HFCache.updateServer_STG : HFCache.updateServer_PRD);
    }

    /**
     * Returns the first plugin, in the list's order, whose hostUrl shares the URL's base; returns
     * null when none match or before any check has succeeded.
     */
    private CachePlugin findOnlinePlugin(String url) {
        for (CachePlugin plugin : onlinePlugins) {
            if (CacheUtils.isSameBase(url, plugin.hostUrl)) {
                return plugin;
            }
        }
        return null;
    }

    boolean isOnlineUrl(String url) {
        return findOnlinePlugin(url) != null;
    }

    /**
     * Returning null lets the WebView load the URL itself: when no online plugin matches, the
     * plugin has no file map, the path is not listed, or no target file can be made.
     */
    WebResourceResponse interceptRequest(WebView webView, String url) {
        CachePlugin plugin = findOnlinePlugin(url);
        if (plugin == null || plugin.pluginFiles == null) {
            return null;
        }
        // The map is keyed by the path relative to hostUrl, with scheme and query removed, so the
        // same file requested with different query strings finds one entry.
        String path = CacheUtils.relativePath(CacheUtils.stripQuery(CacheUtils.stripScheme(url)), plugin.hostUrl);
        String md5 = plugin.pluginFiles.get(path);
        if (md5 == null) {
            return null;
        }
        // The copy lives in a subfolder named by pluginId, at the same relative path the manifest
        // lists.
        File file = HFFileUtils.newFileWithPath(new File(onlineCacheDir(hfCache.getContext()),
                plugin.pluginId + File.separator + path).getPath());
        if (file == null) {
            return null;
        }
        // Only an exact match with the manifest's MD5 serves the stored copy; any other result
        // goes to fetchAndLoad, which loads from the network into this same file.
        if (md5.equals(CacheUtils.getFileMd5(file.getPath()))) {
            return HFCache.readCachedFile(url, file, false, null);
        }
        return HFCache.fetchAndLoad(url, file, false, null);
    }

    /**
     * Sends the app id, version and device info with an empty plugin list; the online list changes
     * only inside the callback, not in this method.
     */
    void checkUpdate(final Context context, String appName, String versionName) {
        FetchManifest model = new FetchManifest();
        // The current time in milliseconds is the request id, so two checks in the same
        // millisecond share one id.
        model.requestId = "" + System.currentTimeMillis();
        model.appId = appName;
        model.appVersion = versionName;
        model.extraInfo = new ExtraInfo();
        model.extraInfo.imei = DeviceInfoUtils.getImei(context);
        model.extraInfo.os = "Android";
        model.extraInfo.systemVersion = HFDeviceUtils.getSystemVersion(context);
        model.extraInfo.model = HFDeviceUtils.getModel(context);
        model.plugins = new ArrayList<FetchManifestPlugin>();
        try {
            HFRequestParam param = new HFRequestParam().setJsonString(HFJson.serialize(model));
            hfCache.getHttpClient().post(updateServer(), param, new HFBaseCallback() {
                @Override
                public void onSuccess(String content, Map<String, List<String>> headers, int statusCode) {
                    try {
                        CacheManifest manifest = CacheUtils.parseCacheManifest(content);
                        // The filtered plugins are collected apart first, so an exception while
                        // parsing or filtering leaves the old online list in place.
                        List<CachePlugin> online = new ArrayList<CachePlugin>();
                        if (manifest != null && manifest.plugins != null) {
                            for (CachePlugin plugin : manifest.plugins) {
                                if (plugin.useOnline) {
                                    online.add(plugin);
                                }
                            }
                        }
                        // clear and addAll are two steps, so a lookup between them can briefly
                        // find no plugin; an answer without plugins leaves the list empty.
                        onlinePlugins.clear();
                        onlinePlugins.addAll(online);
                    } catch (Exception e) {
                        HFLogger.e(TAG, "online manifest: " + e);
                    }
                }

                @Override
                public void onFail(String errorText, Map<String, List<String>> headers, int errorNo) {
                    // A failed check is only logged; the previous online list stays in use.
                    HFLogger.e(TAG, "online update check failed: " + errorNo + " " + errorText);
                }
            });
        } catch (Exception e) {
            HFLogger.e(TAG, "online update check: " + e);
        }
    }

    List<CachePlugin> getOnlinePlugins() {
        // Returns a copy, so callers cannot change the live list.
        return new ArrayList<CachePlugin>(onlinePlugins);
    }

    void clearAll() {
        // A check still in flight is not cancelled, so its callback can refill the list after
        // this.
        onlinePlugins.clear();
        HFFileUtils.delete(onlineCacheDir(hfCache.getContext()).getPath());
    }

    private static File onlineCacheDir(Context context) {
        return HFDeviceUtils.getAppCacheDir(context, "onlineCache");
    }
}
