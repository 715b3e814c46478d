/*
 * Static helpers for the offline plugin cache. One group keeps flags in the private
 * "pa_manifest_cache" SharedPreferences: version code, first launch, a pending update, and
 * per-plugin flags whose key is a prefix plus the plugin id. Getters return a fixed default for
 * missing keys, and setters write with apply. Other groups build plugin directory and manifest
 * paths, and trim or compare URL strings. Manifests are read and written as AES-encrypted JSON
 * under each plugin's key. A synchronized in-memory set tracks which plugins were installed or
 * replaced in this process.
 */
package com.garnonia.hyperion.core.hfcache;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.text.TextUtils;

import com.garnonia.hyperion.core.hfcache.bean.CacheManifest;
import com.garnonia.hyperion.core.hfcache.bean.CachePlugin;
import com.garnonia.hyperion.core.hfcache.model.HFCachePlugin;
import com.garnonia.hyperion.core.hfcache.model.Manifest;
import com.garnonia.hyperion.core.hfcache.model.ManifestPlugin;
import com.garnonia.hyperion.core.hfendecrypt.AESCoder;
import com.garnonia.hyperion.core.hfendecrypt.MD5Coder;
import com.garnonia.hyperion.core.hfjson.HFJson;
import com.garnonia.hyperion.core.hflog.HFLogger;
import com.garnonia.hyperion.core.hfutils.HFDeviceUtils;
import com.garnonia.hyperion.core.hfutils.HFIOUtils;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import org.json.JSONObject;

public class CacheUtils {
    private final static String TAG = CacheUtils.class.getSimpleName();

    /**
     * Logs and returns null when context is null. Otherwise it returns the named preferences file
     * in private mode.
     */
    public static SharedPreferences getPrefs(Context context, String name) {
        SharedPreferences pref = null;
        if (context == null) HFLogger.e(TAG, "context is null");
        else pref = context.getSharedPreferences(name, Context.MODE_PRIVATE);
        return pref;
    }


    /**
     * apply makes the value visible to later reads at once and writes it to disk in the
     * background.
     */
    public static void setLastVersionCode(Context context, int updatedVersionCode) {
        if (context == null) {
            HFLogger.e(TAG, "context is null");
        } else {
            SharedPreferences cacheWork = context.getSharedPreferences(
                    "pa_manifest_cache", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = cacheWork.edit();
            editor.putInt("lastVersionCode", updatedVersionCode);
            editor.apply();
        }

    }

    /**
     * Defaults to 0 when never stored, so any positive installed version code counts as newer in
     * CacheBootstrap.init.
     */
    public static int getLastVersionCode(Context context) {
        if (context == null) {
            HFLogger.e(TAG, "context is null");
        }
        return getPrefs(context, "pa_manifest_cache").getInt("lastVersionCode", 0);
    }

    /**
     * Returns 0 when context is null or the own package is not found. The exception is only
     * logged.
     */
    public static int getVersionCode(Context context) {
        int versionCode = 0;
        if (context == null) {
            HFLogger.e(TAG, "context is null");
        } else {
            PackageManager pm = context.getPackageManager();
            try {
                PackageInfo packageInfo = pm.getPackageInfo(context.getPackageName(), PackageManager.GET_CONFIGURATIONS);
                versionCode = packageInfo.versionCode;
            } catch (PackageManager.NameNotFoundException e) {
                HFLogger.i(TAG, e.toString());
            }
        }
        return versionCode;
    }

    /**
     * Defaults to true, so every launch counts as a first one until false is stored.
     */
    public static boolean isFirstLaunch(Context context) {
        if (context == null) {
            HFLogger.e(TAG, "context is null");
        }
        return getPrefs(context, "pa_manifest_cache").getBoolean("is_first_launch_", true);
    }

    public static void setFirstLaunch(Context context, boolean isFirstLaunch) {
        if (context == null) {
            HFLogger.e(TAG, "context is null");
        }
        SharedPreferences.Editor editor = getPrefs(context, "pa_manifest_cache").edit();
        editor.putBoolean("is_first_launch_", isFirstLaunch);
        editor.apply();
    }

    /**
     * Defaults to true for a plugin id that has never been stored.
     */
    public static boolean hasCheckedUpdate(Context context, String pluginID) {
        if (context == null) {
            HFLogger.e(TAG, "context is null");
        }
        return getPrefs(context, "pa_manifest_cache").getBoolean("has_check_update_" + pluginID, true);
    }

    public static void setCheckedUpdate(Context context, String pluginID, boolean hasCheckedUpdate) {
        if (context == null) {
            HFLogger.e(TAG, "context is null");
        } else {
            SharedPreferences preferences = context.getSharedPreferences("pa_manifest_cache", Context.MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putBoolean("has_check_update_" + pluginID, hasCheckedUpdate);
                    editor.apply();
                }
            }
        }
    }

    /**
     * Per-plugin flag under "init_timeout_" plus the id, false by default; the check-update
     * timeout below follows the same pattern.
     */
    public static boolean isInitTimeout(Context context, String pluginID) {
        if (context == null) {
            HFLogger.e(TAG, "context is null");
        }
        return getPrefs(context, "pa_manifest_cache").getBoolean("init_timeout_" + pluginID, false);
    }

    public static void setInitTimeout(Context context, String pluginID, boolean isInitTimeout) {
        if (context == null) {
            HFLogger.e(TAG, "context is null");
        } else {
            SharedPreferences preferences = context.getSharedPreferences("pa_manifest_cache", Context.MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putBoolean("init_timeout_" + pluginID, isInitTimeout);
                    editor.apply();
                }
            }
        }
    }

    public static boolean isCheckUpdateTimeout(Context context, String pluginID) {
        if (context == null) {
            HFLogger.e(TAG, "context is null");
        }
        return getPrefs(context, "pa_manifest_cache").getBoolean("check_update_timeout_" + pluginID, false);
    }

    public static void setCheckUpdateTimeout(Context context, String pluginID, boolean isCheckUpdateTimeout) {
        if (context == null) {
            HFLogger.e(TAG, "context is null");
        } else {
            SharedPreferences preferences = context.getSharedPreferences("pa_manifest_cache", Context.MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putBoolean("check_update_timeout_" + pluginID, isCheckUpdateTimeout);
                    editor.apply();
                }
            }
        }
    }


    /**
     * Defaults to false. CacheBootstrap clears this flag on a version change and before replacing
     * a plugin.
     */
    public static boolean isCopyFileDone(Context context, String pluginID) {
        if (context == null) {
            HFLogger.e(TAG, "context is null");
        }
        return getPrefs(context, "pa_manifest_cache").getBoolean("isCopyFileDone_" + pluginID, false);
    }

    public static void setCopyFileDone(Context context, String pluginID, boolean isCopyFileDone) {
        if (context == null) {
            HFLogger.e(TAG, "context is null");
        } else {
            SharedPreferences preferences = context.getSharedPreferences("pa_manifest_cache", Context.MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putBoolean("isCopyFileDone_" + pluginID, isCopyFileDone);
                    editor.apply();
                }
            }
        }
    }


    /**
     * True only when the plugin's "_tmp" directory exists with at least one entry and the ".tmp"
     * manifest file also exists. Example: an existing but empty directory gives false.
     */
    public static boolean isPluginCached(Context context, HFCachePlugin cachePlugin) {
        if (context == null) {
            HFLogger.e(TAG, "context is null");
        }

        String cacheFileRootPath = getPluginTmpDir(context, cachePlugin.getPluginId());

        File file = new File(cacheFileRootPath);
        boolean hasContent = true;

        File tmpManifestJsonFile = CacheUtils.getManifestTmpFile(context, cachePlugin);

        if (!file.exists() || file.list().length == 0) {
            hasContent = false;
        }

        return hasContent && tmpManifestJsonFile.exists();
    }

    /**
     * A single flag for all plugins, not one per plugin id, and false by default.
     */
    public static boolean hasUnAppliedUpdate(Context context) {
        if (context == null) {
            HFLogger.e(TAG, "context is null");
        }
        return getPrefs(context, "pa_manifest_cache").getBoolean("has_un_applied_update_", false);
    }

    public static void setHasUnAppliedUpdate(Context context, boolean hasUnAppliedUpdate) {
        if (context == null) {
            HFLogger.e(TAG, "context is null");
        } else {
            SharedPreferences preferences = context.getSharedPreferences("pa_manifest_cache", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = preferences.edit();
            editor.putBoolean("has_un_applied_update_", hasUnAppliedUpdate);
            editor.apply();
        }
    }

    /**
     * The directory is the plugin id plus "_tmp" inside HFDeviceUtils' plugin cache location. It
     * is created when missing; a failed mkdirs is only logged, and the path is returned anyway.
     */
    public static String getPluginTmpDir(Context context, String pluginID) {
        File tmpPluginCacheDir = HFDeviceUtils.getPluginCacheDir(context, pluginID + "_tmp");
        if (!tmpPluginCacheDir.exists() && !tmpPluginCacheDir.isDirectory()) {
            boolean created = tmpPluginCacheDir.mkdirs();
            if (created) {
                HFLogger.d("创建文件夹成功：", tmpPluginCacheDir.getPath());
            } else {
                HFLogger.e("创建文件夹失败：", tmpPluginCacheDir.getPath());
            }
        }
        return tmpPluginCacheDir.getAbsolutePath();
    }

    public static String getPluginCacheDir(Context context, String pluginID) {
        File pluginPath = HFDeviceUtils.getPluginCacheDir(context, pluginID);
        if (!pluginPath.exists() && !pluginPath.isDirectory()) {
            boolean created = pluginPath.mkdirs();
            if (created) {
                HFLogger.d("创建文件夹成功：", pluginPath.getPath());
            } else {
                HFLogger.e("创建文件夹失败：", pluginPath.getPath());
            }
        }
        return pluginPath.getAbsolutePath();
    }

    public static String getPathTail(String url) {
        String tail = "";

        if (url == null) {
            return tail;
        }

        int position = url.lastIndexOf('/');

        if (position != -1) {
            tail = url.substring(position);
        } else {
            tail = null;
        }
        return tail;
    }

    /**
     * Puts exactly one '/' at the seam. Examples: "a/" with "/b" gives "a/b", and "a" with "b"
     * gives "a/b". Returns "" when either part is null.
     */
    public static String joinPath(String urlBase, String tail) {
        String url = "";
        if (urlBase == null || tail == null) {
            return url;
        }
        if (urlBase.endsWith("/")) {
            if (tail.startsWith("/")) {
                url = urlBase + tail.substring(1);
            } else {
                url = urlBase + tail;
            }
        } else {
            if (tail.startsWith("/")) {
                url = urlBase + tail;
            } else {
                url = urlBase + "/" + tail;
            }
        }
        return url;
    }


    public static String stripScheme(String url) {
        if (!TextUtils.isEmpty(url)) {
            int idx = url.indexOf("://");
            int length = "://".length();
            if (idx > 0) {
                url = url.substring(idx + length);
            }
        }
        return url;
    }

    /**
     * A '?' takes precedence; '#' is used only when there is no '?'. Examples: "a/b?x=1#f" gives
     * "a/b", and "a/b#f" gives "a/b".
     */
    public static String stripQuery(String urlString) {
        String url = urlString;
        int index = url.indexOf('?');
        int fragmentIndex = url.indexOf('#');
        if (index > -1) {
            url = url.substring(0, index);
        } else if (fragmentIndex > -1) {
            url = url.substring(0, fragmentIndex);
        }
        return url;
    }

    public static boolean isSameBase(String urlA, String urlB) {
        boolean isSameBase = false;
        if (TextUtils.isEmpty(urlA) || TextUtils.isEmpty(urlB)) {
            return false;
        }

        urlA = stripScheme(urlA);
        urlB = stripScheme(urlB);

        if (urlA.startsWith(urlB)) {
            isSameBase = true;
        }
        return isSameBase;
    }

    /**
     * Any other prefix counts as local, including "file:" and relative paths.
     */
    public static boolean isLocalUrl(String url) {
        return !url.startsWith("http:")
                && !url.startsWith("https:")
                && !url.startsWith("about:")
                && !url.startsWith("javascript:");
    }

    /**
     * MD5Coder.shortMd5 computes the value; an empty result is logged and still returned.
     */
    public static String getFileMd5(String targetFilePath) {
        File file = new File(targetFilePath);
        String md5 = MD5Coder.shortMd5(file);
        if (TextUtils.isEmpty(md5)) {
            HFLogger.e(TAG, "获取文件 " + file.getAbsolutePath() + " 的 MD5 失败：");
        }
        return md5;
    }


    /**
     * Resolves the plugin's manifest name against the root cache directory. Returns null when
     * context or plugin is null.
     */
    public static File getManifestFile(Context context, HFCachePlugin cachePlugin) {
        File file = null;
        if (context == null) {
            HFLogger.e(TAG, "context is null");
        } else if (cachePlugin != null) {
            File rootCacheFile = HFDeviceUtils.getPluginRootCacheDir(context);
            file = new File(rootCacheFile, cachePlugin.getManifest());
        }
        return file;
    }

    /**
     * Same location as getManifestFile with ".tmp" appended, which is the file isPluginCached
     * checks.
     */
    public static File getManifestTmpFile(Context context, HFCachePlugin cachePlugin) {
        File file = null;
        if (context == null) {
            HFLogger.e(TAG, "context is null");
        } else if (cachePlugin != null) {
            File rootCacheFile = HFDeviceUtils.getPluginRootCacheDir(context);
            file = new File(rootCacheFile, cachePlugin.getManifest() + ".tmp");
        }
        return file;
    }


    /**
     * Returns false for a null context or memento, and true when the memento lists no plugin ids.
     */
    public static boolean areAllPluginsCopied(Context context, CacheMemento cacheMemento) {
        if (context == null) {
            HFLogger.e(TAG, "Context is null");
            return false;
        } else if (cacheMemento == null) {
            HFLogger.e(TAG, "CacheMemento is null");
            return false;
        }

        boolean allCopied = true;
        for (String pluginID : cacheMemento.getPluginIds()) {
            // isCopyFileDone comes first in the expression, so it is read for every id even after
            // a false.
            allCopied = isCopyFileDone(context, pluginID) && allCopied;
        }
        return allCopied;
    }


    /**
     * Reads the whole file as UTF-8, AES-decrypts it with the plugin key and parses the JSON.
     * Returns null for a missing config, a result without schemeName, or any exception such as a
     * wrong key, a bad format or a missing file.
     */
    public static CachePlugin readCachePlugin(HFCachePlugin cachePlugin, File manifestFile) {
        if (cachePlugin == null) {
            HFLogger.e(TAG, "Plugin config is null.");
            return null;
        }

        CachePlugin plugin = null;
        try {
            FileInputStream fis = new FileInputStream(manifestFile);
            String source = new String(HFIOUtils.readAllBytesAndClose(fis), "UTF-8");
            String jsonStr = AESCoder.decrypt(source, cachePlugin.getPluginKey());
            plugin = parseCachePlugin(jsonStr);

            if (plugin == null || TextUtils.isEmpty(plugin.schemeName)) {
                plugin = null;
            }
        } catch (Exception e) {
            HFLogger.e(TAG, cachePlugin.getPluginId() + "：Manifest文件解析失败。密码可能错误，或文件格式有问题");
            HFLogger.e(TAG, e);
        }
        return plugin;
    }


    /**
     * Serializes to JSON, encrypts with the plugin key and overwrites targetFile with the UTF-8
     * bytes. Only IOException is caught and logged; other exceptions reach the caller.
     */
    public static void writeManifest(CachePlugin cachePlugin, HFCachePlugin pluginConfig, File targetFile) {
        if (pluginConfig == null) {
            HFLogger.e(TAG, "Plugin config is null.");
            return;
        }

        OutputStream outputStream = null;
        BufferedOutputStream bos = null;
        try {
            String plugin = HFJson.serialize(cachePlugin);
            HFLogger.d(TAG, "plugin info : " + plugin);

            plugin = AESCoder.encrypt(plugin, pluginConfig.getPluginKey());
            HFLogger.d(TAG, "encrypted plugin info : " + plugin);


            outputStream = new FileOutputStream(targetFile);
            bos = new BufferedOutputStream(outputStream);
            assert plugin != null;
            bos.write(plugin.getBytes("UTF-8"));
            bos.flush();

            // Reached only after the bytes are flushed, so a failed write leaves the raw info
            // untouched.
            pluginConfig.resetRawInfo();
        } catch (IOException e) {
            HFLogger.e(TAG, "write plugin manifest failed :" + cachePlugin.schemeName);
            HFLogger.e(TAG, e);
        } finally {
            HFIOUtils.safeClose(bos);
            HFIOUtils.safeClose(outputStream);
        }

    }

    /**
     * JSON with a top-level "data" key is read as Manifest and converted; any other JSON is read
     * directly as CacheManifest. Invalid JSON throws from JSONObject.
     */
    public static CacheManifest parseCacheManifest(String json) throws Exception {
        JSONObject jsonObject = new JSONObject(json);
        if (jsonObject.has("data")) {
            return HFJson.parse(json, Manifest.class).toCacheManifest();
        } else {
            return HFJson.parse(json, CacheManifest.class);
        }
    }


    /**
     * A top-level "pluginStructure" key selects the ManifestPlugin format, which is then
     * converted; otherwise the JSON is read as CachePlugin.
     */
    public static CachePlugin parseCachePlugin(String json) throws Exception {
        JSONObject jsonObject = new JSONObject(json);
        if (jsonObject.has("pluginStructure")) {
            return HFJson.parse(json, ManifestPlugin.class).toCachePlugin();
        } else {
            return HFJson.parse(json, CachePlugin.class);
        }
    }


    /**
     * The path from the first '/' after the scheme ("" when there is none); a URL without a
     * scheme works too.
     */
    public static String toUrlPath(String url) {
        String rest = stripScheme(url);
        int index = rest.indexOf('/');
        return index < 0 ? "" : rest.substring(index);
    }

    /**
     * A URL without scheme and query, relative to a webroot (without a leading '/'); null when it
     * is not under the webroot.
     */
    public static String relativePath(String key, String webroot) {
        String root = stripScheme(webroot);
        if (!key.startsWith(root)) {
            return null;
        }
        String path = key.substring(root.length());
        return path.startsWith("/") ? path.substring(1) : path;
    }

    /**
     * Plugins whose files were installed or replaced in this process. Kept in memory only: a
     * stored flag would make every later install and replace task skip, as nothing clears it.
     */
    private static final Set<String> updatedPlugins = Collections.synchronizedSet(new HashSet<String>());

    /**
     * The set is synchronized, so concurrent add, remove and contains calls do not corrupt it. The
     * state is lost when the process ends.
     */
    public static void setPluginUpdated(Context context, String pluginID, boolean isUpdated) {
        if (isUpdated) {
            updatedPlugins.add(pluginID);
        } else {
            updatedPlugins.remove(pluginID);
        }
    }

    public static boolean isPluginUpdated(Context context, String pluginID) {
        return updatedPlugins.contains(pluginID);
    }

    /**
     * Every plugin of the memento has been installed or replaced in this process.
     */
    public static boolean isAllPluginsReady(Context context, CacheMemento cacheMemento) {
        // Stops at the first id missing from the set, and returns true when the memento lists no
        // ids.
        for (String pluginID : cacheMemento.getPluginIds()) {
            if (!isPluginUpdated(context, pluginID)) {
                return false;
            }
        }
        return true;
    }

    public static void setInstalling(Context context, boolean isInstalling) {
        // Stored under "is_installing_" with apply.
        SharedPreferences.Editor editor = getPrefs(context, "pa_manifest_cache").edit();
        editor.putBoolean("is_installing_", isInstalling);
        editor.apply();
    }

    public static boolean readLocalState(Context context) {
        // Reads the same stored flag as isFirstLaunch, including its default of true.
        return isFirstLaunch(context);
    }

    /**
     * Stores the first-launch flag with the installed version code, so that the next launch of
     * this version does not count as a first one.
     */
    public static void saveLocalState(Context context, boolean isFirstLaunch) {
        // Example: saveLocalState(context, false) with installed code 12 stores false and 12. The
        // next init then sees 12 > 12 as false, finds the flag false and keeps the copy-done
        // flags.
        setFirstLaunch(context, isFirstLaunch);
        setLastVersionCode(context, getVersionCode(context));
    }
}
