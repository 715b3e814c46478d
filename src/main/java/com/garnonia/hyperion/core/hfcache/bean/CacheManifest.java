package com.garnonia.hyperion.core.hfcache.bean;

import java.util.ArrayList;

/**
 * The update server's answer: code 0 with each plugin's own code, 21 when all are up to date.
 */
public class CacheManifest {
    public int code;
    /**
     * May be null; PluginCacheManager treats that as an answer with no plugins.
     */
    public ArrayList<CachePlugin> plugins;
}
