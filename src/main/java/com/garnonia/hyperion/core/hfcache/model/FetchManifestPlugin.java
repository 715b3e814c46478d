/*
 * One plugin's id and version, as an update check can list them.
 */
package com.garnonia.hyperion.core.hfcache.model;

public class FetchManifestPlugin {
    public String pluginId;
    public String pluginVersion;
}
