package com.garnonia.hyperion.core.hfcache.model;

import com.garnonia.hyperion.core.hfcache.bean.CachePlugin;

import java.util.HashMap;

/**
 * A plugin manifest whose file list is named "pluginStructure".
 */
public class ManifestPlugin extends CachePlugin {
    public HashMap<String, String> pluginStructure;

    public CachePlugin toCachePlugin() {
        // Sets the inherited pluginFiles on this object and returns the object itself, not a copy.
        pluginFiles = pluginStructure;
        return this;
    }
}
