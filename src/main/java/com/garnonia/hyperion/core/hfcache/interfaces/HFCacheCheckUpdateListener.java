/*
 * Hears an update check: per plugin an update, no update or a failure code, and its finish.
 */
package com.garnonia.hyperion.core.hfcache.interfaces;

public interface HFCacheCheckUpdateListener {
    void onH5UpdateCheckFailure(String pluginId, int code);

    void onH5CheckUpdateFinish();

    void onHasH5Update(String pluginId, String version, long fileSize, String hostUrl, int updateType);

    void onNoH5Update(String pluginId);
}
