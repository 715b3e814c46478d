package com.garnonia.hyperion.core.hfcache.bean;

import java.util.HashMap;

/**
 * A plugin's manifest: its version, its package and the short MD5 of each of its files by
 * relative path (an encrypted file is listed under its name + ".encrypted").
 */
public class CachePlugin {
    public String pluginId;
    public String version;
    public String schemeName;
    /** 0: has an update, 21: up to date, other: the server's failure code. */
    public int code;
    public String downloadUrl;
    public long fileSize;
    public String hostUrl;
    public String md5;
    public boolean needsUnzip;
    /**
     * Keyed by path relative to hostUrl; each value is a 16-digit short MD5.
     */
    public HashMap<String, String> pluginFiles;
    public int updateType;
    /**
     * PluginCacheManager keeps only the plugins with this flag set as online plugins.
     */
    public boolean useOnline;
    public boolean incremental;
}
