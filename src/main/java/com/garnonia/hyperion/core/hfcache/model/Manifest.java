package com.garnonia.hyperion.core.hfcache.model;

import com.garnonia.hyperion.core.hfcache.bean.CacheManifest;
import com.garnonia.hyperion.core.hfcache.bean.CachePlugin;

import java.util.ArrayList;

/**
 * The update server's answer in its wrapped form: the plugins under "data".
 */
public class Manifest {
    public int code;
    public ArrayList<CachePlugin> data;

    /**
     * Keeps the same code, and plugins becomes the same list object as data, not a copy.
     */
    public CacheManifest toCacheManifest() {
        CacheManifest manifest = new CacheManifest();
        manifest.code = code;
        manifest.plugins = data;
        return manifest;
    }
}
