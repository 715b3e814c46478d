/*
 * Keeps an in-memory registry of HFCachePlugin entries, plus PluginNativeStorage objects keyed by
 * plugin id and created on demand, next to the HFCache that reports the current and previous
 * plugin. Plugins are added with replacement by id, found by id or by host web root, and flagged
 * as updated. getPluginCache creates storage only for a plugin found in the list and reuses that
 * object afterwards. If the constructor gets a null context or cache, it only logs and leaves
 * every field at its default.
 */
package com.garnonia.hyperion.core.hfcache;

import android.content.Context;
import android.os.Build;
import android.text.TextUtils;

import com.garnonia.hyperion.core.hfcache.manager.PluginNativeStorage;
import com.garnonia.hyperion.core.hfcache.model.HFCachePlugin;
import com.garnonia.hyperion.core.hflog.HFLogger;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * 缓存备忘录模式
 */
public class CacheMemento {
    /**
     * 日志输出标识
     */
    private static final String TAG = CacheMemento.class.getSimpleName();

    /**
     * 上下文
     */
    private Context context;

    /**
     * Source of the current and previous plugin.
     */
    private HFCache hfCache;
    /**
     * Set once in the constructor from whether SDK_INT is at least HONEYCOMB.
     */
    private boolean honeycombOrLater;

    /**
     * 插件列表备忘录
     */
    private ArrayList<HFCachePlugin> plugins;
    /**
     * 插件缓存对象备忘录
     */
    private HashMap<String, PluginNativeStorage> pluginCaches;

    public CacheMemento(Context context, HFCache hfCache) {
        if (null == context || null == hfCache) {
            HFLogger.e(TAG, "Context is null");
        } else {
            this.context = context;
            this.hfCache = hfCache;
            this.plugins = new ArrayList<HFCachePlugin>();
            this.pluginCaches = new HashMap<String, PluginNativeStorage>();
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                setHoneycombOrLater(true);
            } else {
                setHoneycombOrLater(false);
            }
        }
    }

    public boolean isHoneycombOrLater() {
        return honeycombOrLater;
    }

    public synchronized void setHoneycombOrLater(boolean honeycombOrLater) {
        this.honeycombOrLater = honeycombOrLater;
    }

    /**
     * 返回插件列表
     */
    public ArrayList<HFCachePlugin> getPlugins() {
        // Recreates the list after clearPlugins has nulled it; the live list is returned, not a
        // copy.
        if (null == plugins) {
            plugins = new ArrayList<HFCachePlugin>();
        }
        return plugins;
    }

    /**
     * 添加插件到列表
     */
    public synchronized void addPlugin(HFCachePlugin hfPlugin) {
        // An existing entry with the same id is removed first so that ids stay unique, and the new
        // plugin goes to the end. Example: with [A(id 1), B(id 2)], adding A'(id 1) gives [B, A'].
        if (null == hfPlugin) {
            HFLogger.e(TAG, "null == hfPlugin");
        } else {
            if (null == plugins) {
                plugins = new ArrayList<HFCachePlugin>();
            }
            HFCachePlugin res = null;
            for (HFCachePlugin plugin : plugins) {
                if (plugin.getPluginId().equals(hfPlugin.getPluginId())) {
                    res = plugin;
                }
            }
            if (null != res) {
                plugins.remove(res);
            }
            // 设置插件copy到内部存储中的标志为true
            CacheUtils.setCopyFileDone(context, hfPlugin.getPluginId(), true);
            if (null != plugins) {
                plugins.add(hfPlugin);
            }
        }
    }

    /**
     * 删除一个插件
     */
    public synchronized void removePlugin(HFCachePlugin hfPlugin) {
        // Matches by HFCachePlugin equality, not by id; after clearPlugins there is nothing to remove.
        if (null == hfPlugin) {
            HFLogger.e(TAG, "null == hfPlugin");
        } else if (null != this.plugins && this.plugins.contains(hfPlugin)) {
            this.plugins.remove(hfPlugin);
        }
    }

    /**
     * 查找指定web根目录下的插件
     */
    public HFCachePlugin findPluginByWebroot(String hostWebroot) {
        // Returns the first plugin with a non-empty host web root that CacheUtils.isSameBase
        // matches to the argument; an empty argument or an empty list yields null.
        HFCachePlugin result = null;
        if (!TextUtils.isEmpty(hostWebroot) && null != plugins && plugins.size() > 0) {
            for (HFCachePlugin plugin : plugins) {
                if (null != plugin) {
                    String pluginHostWebroot = plugin.getHostWebroot();
                    if (!TextUtils.isEmpty(pluginHostWebroot)) {
                        if (CacheUtils.isSameBase(hostWebroot, pluginHostWebroot)) {
                            result = plugin;
                            break;
                        }
                    }
                }
            }
        }
        return result;
    }

    /**
     * 根据id查找插件
     */
    public HFCachePlugin findPluginById(String pluginId) {
        // Returns the first exact id match, or null for an empty id or an empty list.
        HFCachePlugin result = null;
        if (!TextUtils.isEmpty(pluginId) && null != plugins && plugins.size() > 0) {
            for (HFCachePlugin plugin : plugins) {
                if (null != plugin) {
                    String pid = plugin.getPluginId();
                    if (!TextUtils.isEmpty(pid)) {
                        if (pid.equals(pluginId)) {
                            result = plugin;
                            break;
                        }
                    }
                }
            }
        }
        return result;
    }

    /**
     * 获取插件id列表
     */
    public ArrayList<String> getPluginIds() {
        // Always returns a new list that is never null; null plugins are skipped.
        ArrayList<String> ids = new ArrayList<String>();
        if (null != this.plugins && this.plugins.size() > 0) {
            for (HFCachePlugin plugin : plugins) {
                if (null != plugin) {
                    ids.add(plugin.getPluginId());
                }
            }
        }
        return ids;
    }

    /**
     * 设置插件更新标志
     */
    public synchronized void setPluginUpdated(String pluginId, boolean isUpdated) {
        // Only the first plugin with a matching id is flagged; an unknown id does nothing.
        if (!TextUtils.isEmpty(pluginId) && null != plugins && plugins.size() > 0) {
            for (HFCachePlugin plugin : plugins) {
                if (null != plugin) {
                    String pid = plugin.getPluginId();
                    if (!TextUtils.isEmpty(pid)) {
                        if (pid.equals(pluginId)) {
                            plugin.setIsUpdated(isUpdated);
                            break;
                        }
                    }
                }
            }
        }
    }

    /**
     * 获取插件缓存对象
     */
    public PluginNativeStorage getPluginCache(String pluginId) {
        // Storage is created only when the id is in the plugin list; after that the stored
        // instance is returned, even if the plugin was later removed or replaced.
        PluginNativeStorage result = null;
        if (!TextUtils.isEmpty(pluginId)) {
            if (!this.pluginCaches.containsKey(pluginId)) {
                HFCachePlugin plugin = findPluginById(pluginId);
                if (null != plugin) {
                    result = new PluginNativeStorage(this.context, plugin);
                    pluginCaches.put(pluginId, result);
                }
            } else {
                result = pluginCaches.get(pluginId);
            }
        }
        return result;
    }

    /**
     * 清除插件数据
     */
    public void clearPlugins() {
        // Leaves plugins null; getPlugins and addPlugin recreate an empty list, and until then
        // lookups return null or an empty id list.
        if (null != plugins) {
            for (int i = 0; i < plugins.size(); i++) {
                plugins.remove(i);
            }
        }
        this.plugins = null;
    }

    /**
     * 获取当前插件对象
     */
    public HFCachePlugin getCurrentPlugin() {
        // Delegates to the owning HFCache.
        return this.hfCache.getHFPlugin();
    }

    /**
     * 获取上一个访问的插件对象
     */
    public HFCachePlugin getPreviousPlugin() {
        return this.hfCache.getPrePlugin();
    }
}
