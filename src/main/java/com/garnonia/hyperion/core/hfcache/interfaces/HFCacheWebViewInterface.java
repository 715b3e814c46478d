package com.garnonia.hyperion.core.hfcache.interfaces;

import com.garnonia.hyperion.core.hfcache.HFCache;

/**
 * A WebView whose loads go through an HFCache; superLoadUrl and superPostUrl load directly.
 */
public interface HFCacheWebViewInterface {
    void superLoadUrl(String url);

    /**
     * Posts postData to url directly, without going through the cache.
     */
    void superPostUrl(String url, byte[] postData);

    void setHFCache(HFCache hfCache);

    HFCache getHFCache();
}
