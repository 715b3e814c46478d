/*
 * A WebView client that is given, and returns, its HFCache.
 */
package com.garnonia.hyperion.core.hfcache.interfaces;

import com.garnonia.hyperion.core.hfcache.HFCache;

public interface HFCacheWebViewClientInterface {
    void setHFCache(HFCache hfCache);

    HFCache getHFCache();
}
