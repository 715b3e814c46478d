package com.garnonia.hyperion.core.hfcache.model;

import java.util.ArrayList;

/**
 * The update check sent to the update server.
 */
public class FetchManifest {
    /**
     * PluginCacheManager sets the current time in milliseconds, as text.
     */
    public String requestId;
    public String appId;
    public String appVersion;
    public ExtraInfo extraInfo;
    public ArrayList<FetchManifestPlugin> plugins;
}
