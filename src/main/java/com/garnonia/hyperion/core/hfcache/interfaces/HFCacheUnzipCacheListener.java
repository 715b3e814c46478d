/*
 * Hears each plugin's unzip result, and when all have unzipped.
 */
package com.garnonia.hyperion.core.hfcache.interfaces;

public interface HFCacheUnzipCacheListener {
    void onUnzipSuccess(String pluginId);

    void onUnzipFailure(String pluginId);

    void onAllUnzipSuccess();
}
