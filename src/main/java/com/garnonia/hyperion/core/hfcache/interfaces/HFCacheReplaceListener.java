/*
 * Hears a plugin's files being replaced: start, finish, skip, or failure code.
 */
package com.garnonia.hyperion.core.hfcache.interfaces;

public interface HFCacheReplaceListener {
    void onReplaceStart(String pluginId);

    void onReplaceFinished(String pluginId);

    void onReplaceSkipped(String pluginId);

    void onReplaceFailure(String pluginId, int code);
}
