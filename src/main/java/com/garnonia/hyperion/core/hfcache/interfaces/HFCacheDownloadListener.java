/*
 * Hears a plugin download's progress, its success, or its failure code.
 */
package com.garnonia.hyperion.core.hfcache.interfaces;

public interface HFCacheDownloadListener {
    void onDownloadFailure(String pluginId, int code);

    void onDownloadSuccess(String pluginId);

    void onDownloadProgress(String pluginId, long downloaded, long total);
}
