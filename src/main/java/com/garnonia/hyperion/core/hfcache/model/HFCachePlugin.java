package com.garnonia.hyperion.core.hfcache.model;

import android.content.Context;

import com.garnonia.hyperion.core.hfcache.CacheUtils;
import com.garnonia.hyperion.core.hfcache.bean.CachePlugin;

import java.io.File;

/**
 * A plugin as the app configures it: its id, the webroot its pages live under, its manifest file
 * name, the 16-character AES key of its manifest and encrypted files, and its update server.
 * The setters tune how it loads; each returns the plugin.
 */
public class HFCachePlugin {

    private final String pluginId;
    private final String hostWebroot;
    private final String manifest;
    private final String pluginKey;
    private final String updateServer;
    /**
     * Defaults: requests wait, offline use is on, auto update is off and zip downloads are on.
     */
    private boolean blockMode = true;
    private boolean offlineEnable = true;
    private boolean autoUpdate;
    private boolean zipDownloadEnable = true;
    private int initTimeout = 3000;
    private int loadTimeout = 3000;
    private int maxRetries = 3;
    /**
     * In KB, so 10 * 1024 is 10 MB.
     */
    private long pkgSizeLimit = 10 * 1024;
    private String[] interceptFileSuffixes;
    /**
     * volatile, so a flag set on one thread is seen by request threads without a lock.
     */
    private volatile boolean updated;
    private CachePlugin rawInfo;
    private CachePlugin installedInfo;

    public HFCachePlugin(String pluginId, String hostWebroot, String manifest, String pluginKey, String updateServer) {
        this.pluginId = pluginId;
        this.hostWebroot = hostWebroot;
        this.manifest = manifest;
        this.pluginKey = pluginKey;
        this.updateServer = updateServer;
    }

    public String getPluginId() {
        return pluginId;
    }

    public String getHostWebroot() {
        return hostWebroot;
    }

    public String getManifest() {
        return manifest;
    }

    public String getPluginKey() {
        return pluginKey;
    }

    public String getUpdateServer() {
        return updateServer;
    }

    public boolean isBlockMode() {
        return blockMode;
    }

    /** Requests wait for the plugin's files to be ready (up to the init and load timeouts). */
    public HFCachePlugin setBlockMode(boolean blockMode) {
        this.blockMode = blockMode;
        return this;
    }

    public boolean isOfflineEnable() {
        return offlineEnable;
    }

    /** Without network the installed files are used at once. */
    public HFCachePlugin setOfflineEnable(boolean offlineEnable) {
        this.offlineEnable = offlineEnable;
        return this;
    }

    public boolean isAutoUpdate() {
        return autoUpdate;
    }

    /** Checks for updates when a page of the plugin is loaded. */
    public HFCachePlugin setAutoUpdate(boolean autoUpdate) {
        this.autoUpdate = autoUpdate;
        return this;
    }

    public boolean isZipDownloadEnable() {
        return zipDownloadEnable;
    }

    /** Updates come as zip packages; without it the plugin runs online. */
    public HFCachePlugin setZipDownloadEnable(boolean zipDownloadEnable) {
        this.zipDownloadEnable = zipDownloadEnable;
        return this;
    }

    public int getInitTimeout() {
        return initTimeout;
    }

    public HFCachePlugin setInitTimeout(int initTimeout) {
        this.initTimeout = initTimeout;
        return this;
    }

    public int getLoadTimeout() {
        return loadTimeout;
    }

    public HFCachePlugin setLoadTimeout(int loadTimeout) {
        this.loadTimeout = loadTimeout;
        return this;
    }

    public int getMaxRetries() {
        return maxRetries;
    }

    public HFCachePlugin setMaxRetries(int maxRetries) {
        this.maxRetries = maxRetries;
        return this;
    }

    /** In KB. */
    public long getPkgSizeLimit() {
        return pkgSizeLimit;
    }

    public HFCachePlugin setPkgSizeLimit(long pkgSizeLimit) {
        this.pkgSizeLimit = pkgSizeLimit;
        return this;
    }

    /** Only URLs ending with one of these suffixes are served from the cache; null means all. */
    public HFCachePlugin setInterceptFileSuffixes(String... suffixes) {
        // As varargs, a call with no suffixes gives an empty array, which intercepts nothing. Only
        // null intercepts every URL.
        this.interceptFileSuffixes = suffixes;
        return this;
    }

    public boolean isInterceptUrlFiles(String url) {
        if (interceptFileSuffixes == null) {
            return true;
        }
        // The query is dropped so that "a.js?v=2" still ends with ".js".
        String path = CacheUtils.stripQuery(url);
        for (String suffix : interceptFileSuffixes) {
            // Case-sensitive, so ".JS" does not match ".js".
            if (path.endsWith(suffix)) {
                return true;
            }
        }
        return false;
    }

    public boolean isUpdated() {
        return updated;
    }

    public void setIsUpdated(boolean updated) {
        this.updated = updated;
    }

    /** The manifest just fetched: the .tmp manifest when there is one, else the manifest. */
    public synchronized CachePlugin tempRawInfo(Context context) {
        // Read once and kept until resetRawInfo. Without a .tmp manifest it is the installed
        // manifest.
        if (rawInfo == null) {
            File tmp = CacheUtils.getManifestTmpFile(context, this);
            rawInfo = tmp.exists() ? CacheUtils.readCachePlugin(this, tmp) : installedInfo(context);
        }
        return rawInfo;
    }

    /** The installed manifest, which serving checks files against. */
    public synchronized CachePlugin installedInfo(Context context) {
        if (installedInfo == null) {
            // A null result is not kept, so the next call reads the file again.
            installedInfo = CacheUtils.readCachePlugin(this, CacheUtils.getManifestFile(context, this));
        }
        return installedInfo;
    }

    public synchronized void resetRawInfo() {
        // Both are dropped so that the next calls read the manifest files again.
        rawInfo = null;
        installedInfo = null;
    }

    /** The short MD5 that the manifest gives for a file, by its URL without scheme and query. */
    public String md5ForFilePath(Context context, String key) {
        CachePlugin info = installedInfo(context);
        String path = CacheUtils.relativePath(key, hostWebroot);
        // No manifest, no file list or a null relative path gives null.
        if (info == null || info.pluginFiles == null || path == null) {
            return null;
        }
        String md5 = info.pluginFiles.get(path);
        // An encrypted file is listed under its name plus ".encrypted", so "index.js" is found as
        // "index.js.encrypted".
        return md5 != null ? md5 : info.pluginFiles.get(path + ".encrypted");
    }

    public boolean isFileEncrypted(Context context, String key) {
        CachePlugin info = installedInfo(context);
        String path = CacheUtils.relativePath(key, hostWebroot);
        // True whenever the ".encrypted" name is listed, even if the plain name is listed too. In
        // that case md5ForFilePath returns the plain name's MD5.
        return info != null && info.pluginFiles != null && path != null
                && info.pluginFiles.containsKey(path + ".encrypted");
    }
}
