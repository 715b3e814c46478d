/*
 * Checks a plugin update server for newer versions of cached H5 plugins and downloads the packages
 * the server names. fetchManifest groups the requested plugins by each one's update server URL and
 * posts one JSON FetchManifest per server. The HTTP callback hands the reply to parse, which
 * either reports per-plugin results through handleCheckResults or goes straight to
 * downloadPluginList. downloadUpdate then chooses between running online and fetching a zip
 * through startPluginDownload, and a verified zip gets its manifest written by applyPluginUpdate
 * before CacheBootstrap unpacks it. The single instance holds the pending-plugin list, the
 * per-plugin DownloadProgress map and three listeners, all shared across these calls, and many of
 * its methods synchronize on that instance.
 */
package com.garnonia.hyperion.core.hfcache.manager;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;
import android.webkit.WebView;

import com.garnonia.hyperion.core.hfasynchttp.http.HFBaseCallback;
import com.garnonia.hyperion.core.hfasynchttp.http.HFHttpClient;
import com.garnonia.hyperion.core.hfasynchttp.http.HFRequestParam;
import com.garnonia.hyperion.core.hfcache.CacheBootstrap;
import com.garnonia.hyperion.core.hfcache.CacheMemento;
import com.garnonia.hyperion.core.hfcache.CacheUtils;
import com.garnonia.hyperion.core.hfcache.HFCache;
import com.garnonia.hyperion.core.hfcache.bean.CacheManifest;
import com.garnonia.hyperion.core.hfcache.bean.CachePlugin;
import com.garnonia.hyperion.core.hfcache.interfaces.HFCacheCheckUpdateListener;
import com.garnonia.hyperion.core.hfcache.interfaces.HFCacheDownloadListener;
import com.garnonia.hyperion.core.hfcache.interfaces.HFCacheReplaceListener;
import com.garnonia.hyperion.core.hfcache.model.DownloadProgress;
import com.garnonia.hyperion.core.hfcache.model.ExtraInfo;
import com.garnonia.hyperion.core.hfcache.model.FetchManifest;
import com.garnonia.hyperion.core.hfcache.model.FetchManifestPlugin;
import com.garnonia.hyperion.core.hfcache.model.HFCachePlugin;
import com.garnonia.hyperion.core.hfcache.utils.DeviceInfoUtils;
import com.garnonia.hyperion.core.hfdownloadmanager.HFDownloadListener;
import com.garnonia.hyperion.core.hfdownloadmanager.HFDownloadTask;
import com.garnonia.hyperion.core.hfdownloadmanager.HFDownloadTaskManager;
import com.garnonia.hyperion.core.hfjson.HFJson;
import com.garnonia.hyperion.core.hflog.HFLogger;
import com.garnonia.hyperion.core.hfutils.HFAppUtils;
import com.garnonia.hyperion.core.hfutils.HFDeviceUtils;
import com.garnonia.hyperion.core.hfutils.HFFileUtils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 处理缓存更新
 */
public class HFUpdateManager {
    
    /**
     * The tag is taken from HFCache, so this class logs under the same tag as HFCache.
     */
    private static final String TAG = HFCache.class.getSimpleName();
    /**
     * Created lazily in getInstance; the static synchronized method stops two concurrent first
     * calls from building two instances.
     */
    private static HFUpdateManager  instance = null;
    // 更新接口
    private String                  updateServerUrl = "";
    /**
     * Holds the plugins asked about in fetchManifest that have not yet been handed to a download.
     * Entries are kept unique by pluginId and removed by removePendingPlugin, and getPluginList
     * returns this same list object.
     */
    private ArrayList<FetchManifestPlugin> pendingPlugins = new ArrayList<FetchManifestPlugin>();
    /**
     * Keyed by pluginId. downloadUpdate puts a fresh entry before each download, onProgress
     * updates it and getPluginDownloadProgress reads it; nothing here ever removes an entry.
     */
    private HashMap<String, DownloadProgress> downloadProgress = new HashMap<String, DownloadProgress>();
    
    /**
     * The listeners are set through synchronized setters, and every call site checks for null, so
     * events are silently dropped while a listener is unset.
     */
    private HFCacheCheckUpdateListener checkUpdateListener;
    private HFCacheReplaceListener checkReplaceListener;
    private HFCacheDownloadListener downloadUpdateListener;
    
    private HFUpdateManager() {
        // Touches the download task manager singleton up front; the returned reference is not
        // kept.
        HFDownloadTaskManager.getInstance();
    }
    
    public static synchronized HFUpdateManager getInstance() {
        if (null == instance) {
            instance = new HFUpdateManager();
        }
        
        return instance;
    }

    public synchronized void setCheckUpdateListener(HFCacheCheckUpdateListener listener) {
        this.checkUpdateListener = listener;
    }

    public synchronized void setDownloadUpdateListener(HFCacheDownloadListener downloadUpdateListener) {
        this.downloadUpdateListener = downloadUpdateListener;
    }

    public synchronized void setCheckReplaceListener(HFCacheReplaceListener listener) {
        this.checkReplaceListener = listener;
    }

    // 获取H5版本更新信息
    public synchronized void fetchManifest(final Context context, final CacheMemento cacheMemento, final WebView webView, final ArrayList<FetchManifestPlugin> plugins, String appId, final boolean reloadAfter, final boolean silent, HFHttpClient client) {
        // With no plugins or no memento nothing is requested: each given plugin (when the list is
        // non-null) gets failure code -5 and the finish callback fires once, but only if a check
        // listener is set.
        if (plugins == null || plugins.size() == 0 || cacheMemento == null) {
            if (checkUpdateListener != null) {
                if (plugins != null) {
                    for (FetchManifestPlugin plugin : plugins) {
                        checkUpdateListener.onH5UpdateCheckFailure(plugin.pluginId, -5);
                    }
                }
                checkUpdateListener.onH5CheckUpdateFinish();
            }
            return;
        }

        // Merges into pendingPlugins by pluginId so repeated checks add no duplicates; this runs
        // before the network test, so plugins stay pending even when the check stops there.
        for (FetchManifestPlugin info : plugins) {
            boolean found = false;
            for (FetchManifestPlugin pending : pendingPlugins) {
                if (info.pluginId.equals(pending.pluginId))
                    found = true;
            }
            if (!found) {
                pendingPlugins.add(info);
            }
        }

        // Without a network, markChecked sets the checked flag back to true for every requested
        // plugin so installed files keep being used, and then -5 is reported for each one.
        if (!HFDeviceUtils.isNetworkAvailable(context)) {
            Log.i(TAG, "当前无网络，更新失败");
            markChecked(context, plugins);
            if (checkUpdateListener != null) {
                for (FetchManifestPlugin plugin : plugins) {
                    checkUpdateListener.onH5UpdateCheckFailure(plugin.pluginId, -5);
                }
                checkUpdateListener.onH5CheckUpdateFinish();
            }
            return;
        }

        // Groups plugins by update server URL. For example, A and B on server S1 and C on S2 give
        // {S1:[A,B], S2:[C]}, which means two POSTs. Plugins missing from the memento or with an
        // empty server URL are skipped, although their checked flag was already cleared just
        // before.
        HashMap<String, ArrayList<FetchManifestPlugin>> taskList = new HashMap<String, ArrayList<FetchManifestPlugin>>();
        for (FetchManifestPlugin info : plugins) {
            // The flag is cleared before any request goes out; the failure paths and parse set it
            // back to true.
            CacheUtils.setCheckedUpdate(context, info.pluginId, false);
            HFCachePlugin cachePlugin = cacheMemento.findPluginById(info.pluginId);
            if (cachePlugin == null) {
                continue;
            }
            String url = cachePlugin.getUpdateServer();
            if (url == null || TextUtils.isEmpty(url)) {
                Log.e(TAG, "更新服务器 url 为空，跳过该更新请求");
                continue;
            }
            ArrayList<FetchManifestPlugin> infoList = new ArrayList<FetchManifestPlugin>();
            if (taskList.containsKey(url)) {
                infoList = taskList.get(url);
            }
            infoList.add(info);
            taskList.put(cachePlugin.getUpdateServer(), infoList);
        }

        // 读取 extra info.
        ExtraInfo extraInfo = new ExtraInfo();
        extraInfo.imei = DeviceInfoUtils.getImei(context);
        extraInfo.os = "Android";
        extraInfo.systemVersion = HFDeviceUtils.getSystemVersion(context);
        extraInfo.model = HFDeviceUtils.getModel(context);

        // One FetchManifest request is sent per server URL, carrying only that server's plugins.
        for(Map.Entry<String, ArrayList<FetchManifestPlugin>> entry : taskList.entrySet()) {
            final ArrayList<FetchManifestPlugin> plugList = taskList.get(entry.getKey());

            // 生成 FetchManifest.
            FetchManifest model = new FetchManifest();
            model.requestId = "" + System.currentTimeMillis();
            model.appId = appId;
            model.extraInfo = extraInfo;
            // If the version lookup fails, the failure is logged, appVersion is left unset and the
            // request is still sent.
            try {
                model.appVersion = HFAppUtils.getVersionName(context);
            } catch (Exception e) {
                Log.e(TAG, "Cannot convert version code!");
            }
            model.plugins = plugList;

            try {
                final String json = HFJson.serialize(model);
                Log.i(TAG, "发起更新请求：url: " + entry.getKey() + " ; json: " + json);
                HFRequestParam params = new HFRequestParam();
                params.setJsonString(json);
                // On success, the body goes to parse with the flags captured from this call. On
                // failure, only this server's plugins are marked checked and the finish callback
                // fires, so finish can fire once for each failed server.
                client.post(entry.getKey(), params, new HFBaseCallback() {
                    @Override
                    public void onSuccess(String content, Map<String, List<String>> header, int statusCode) {
                        Log.i(TAG, "获取插件更新信息成功 statusCode:" + statusCode);
                        Log.i(TAG, "接收到报文：" + content);
                        parse(content, reloadAfter, silent, context, cacheMemento, webView);
                    }

                    @Override
                    public void onFail(String error, Map<String, List<String>> header, int statusCode) {
                        Log.e(TAG, "获取插件更新信息失败 statusCode:" + statusCode + ", error:" + error);
                        markChecked(context, plugList);
                        if (checkUpdateListener != null) {
                            for (FetchManifestPlugin plugin : plugList) {
                                checkUpdateListener.onH5UpdateCheckFailure(plugin.pluginId, statusCode);
                            }
                            checkUpdateListener.onH5CheckUpdateFinish();
                        }
                    }
                });
            } catch (IOException e) {
                // A serialization failure is only logged: that group gets no listener callback,
                // and the remaining groups are still sent.
                Log.e(TAG, e.getMessage());
            }
        }
    }

    // 检查失败时恢复标记，已安装的文件照常使用
    private static void markChecked(Context context, ArrayList<FetchManifestPlugin> plugins) {
        // Sets the checked flag to true for each given plugin; it is static and touches no
        // instance state.
        for (FetchManifestPlugin plugin : plugins) {
            CacheUtils.setCheckedUpdate(context, plugin.pluginId, true);
        }
    }

    // 解析版本更新信息
    public synchronized void parse(String jsonString, boolean reloadAfter, boolean silent, Context context, CacheMemento cacheMemento, WebView webView) {
        // A null context, a null memento or an empty body returns here without any listener
        // callback.
        if (context == null) {
            Log.e(TAG, "context is null");
            return;
        }
        
        if(cacheMemento == null) {
            Log.e(TAG, "cacheMemento is null");
            return;
        }
        
        if(TextUtils.isEmpty(jsonString)) {
            Log.e(TAG, "jsonString is empty");
            return;
        }
        
        CacheManifest manifest = null;
        
        // A parse exception also returns without telling the check listener.
        try {
            manifest = CacheUtils.parseCacheManifest(jsonString);
        } catch (Exception e) {
            HFLogger.e( "解析Manifest错误：" + e.getLocalizedMessage() );
            return ;
        }
        
        // 异常处理
        if(manifest == null || manifest.plugins == null || manifest.plugins.isEmpty()) {
            if (checkUpdateListener != null) {
                checkUpdateListener.onH5CheckUpdateFinish();
            }
            return;
        }
        
        // 处理所有已经获得的插件
        if (manifest.code == 21) {
            // 无版本更新信息, 下载所有更新包
            Log.i(TAG, "manifest.json is update to date");
            // Top-level code 21 skips handleCheckResults, the checked flags and the finish
            // callback, and downloads every returned plugin whatever the value of silent.
            downloadPluginList(manifest.plugins, reloadAfter, silent, context, cacheMemento, webView);
        } else if (manifest.code != 0) {
            // Any other non-zero code marks each returned plugin checked, reports that code as a
            // failure for each one, and then fires finish.
            Log.e(TAG, "request manifest.json error code :" + manifest.code);
            // 检查失败：恢复标记，已安装的文件照常使用
            for (CachePlugin info : manifest.plugins) {
                CacheUtils.setCheckedUpdate(context, info.pluginId, true);
                if (checkUpdateListener != null) {
                    checkUpdateListener.onH5UpdateCheckFailure(info.pluginId, manifest.code);
                }
            }
            if (checkUpdateListener != null) {
                checkUpdateListener.onH5CheckUpdateFinish();
            }
        } else {
            // With code 0, per-plugin results are reported first. Then every returned plugin is
            // marked checked and finish fires. Downloads start here only when silent is true;
            // otherwise they wait for a later downloadUpdate call.
            handleCheckResults(manifest.plugins, context, cacheMemento);
            // 标记已经获取过了版本信息
            for (CachePlugin info : manifest.plugins) {
                Log.i(TAG, "插件" + info.pluginId + "检查更新完成");
                CacheUtils.setCheckedUpdate(context, info.pluginId, true);
            }
            if (checkUpdateListener != null) {
                checkUpdateListener.onH5CheckUpdateFinish();
            }

            if (silent) {
                downloadPluginList(manifest.plugins, reloadAfter, silent, context, cacheMemento, webView);
            }
        }
    }

    /**
     * Not synchronized. The checks run in this order: plugin known, downloaded manifest with a
     * version, online-only shortcut, size limit, cache directory present, then download. Each stop
     * reports its own code through onDownloadFailure.
     */
    public void downloadUpdate(final String pluginId, final boolean reload, final boolean silent, final Context context, final CacheMemento cacheMemento, final WebView webView) {
        final HFCachePlugin currentPlugin = cacheMemento.getCurrentPlugin();
        HFCachePlugin localCachePlugin = cacheMemento.findPluginById(pluginId);
        // An unknown plugin is reported with an empty pluginId and code -1.
        if (localCachePlugin == null) {
            Log.e(TAG, "插件为空, 下载失败");
            if (downloadUpdateListener != null) {
                downloadUpdateListener.onDownloadFailure("", -1);
            }
        } else {
            // 读取缓存的离线H5的版本信息
            boolean hasLocal = CacheUtils.isLocalUrl(localCachePlugin.getHostWebroot());
            // True when the plugin is the one currently shown or when zip download is disabled for
            // it.
            boolean isBackgroundUpdate = ( currentPlugin != null && pluginId.equals(currentPlugin.getPluginId())) ||
                    !localCachePlugin.isZipDownloadEnable();

            // 下载最新的插件信息
            final CachePlugin tmpCachePlugin = localCachePlugin.tempRawInfo(context);

            // The downloaded manifest from tempRawInfo must exist and carry a non-empty version.
            if (tmpCachePlugin == null || TextUtils.isEmpty(tmpCachePlugin.version)) {
                Log.e(TAG, "插件 manifest 读取失败");
                if (downloadUpdateListener != null) {
                    downloadUpdateListener.onDownloadFailure(pluginId, -5);
                }
            } else {
                // 状态处理
                boolean runOnline = tmpCachePlugin.useOnline;

                // runOnline is forced to true for background updates and local webroots, so the
                // manifest's useOnline only matters in the remaining cases.
                if (!runOnline && (isBackgroundUpdate || hasLocal)) {
                    runOnline = true;
                }

                // A disabled zip download already made isBackgroundUpdate and so runOnline true,
                // so this test reduces to no local webroot and zip disabled. In that case the
                // manifest is written with useOnline true, the plugin leaves the pending list and
                // -15 is reported. With a local webroot the download path runs even when zip
                // download is disabled.
                if (runOnline && !hasLocal && !localCachePlugin.isZipDownloadEnable()) {
                    Log.i(TAG, pluginId + "直接走在线，不下载该包");
                    tmpCachePlugin.useOnline = true;
                    applyPluginUpdate(tmpCachePlugin, context, cacheMemento);
                    removePendingPlugin(pluginId);
                    if (downloadUpdateListener != null) {
                        downloadUpdateListener.onDownloadFailure(pluginId, -15);
                    }
                } else {
                    // 下载的时候检查包大小是否超出下载上限
                    if (tmpCachePlugin.fileSize > localCachePlugin.getPkgSizeLimit() * 1024) {
                        Log.i(TAG, pluginId + "包大小超过限制，不下载该包");
                        if (downloadUpdateListener != null) {
                            downloadUpdateListener.onDownloadFailure(pluginId, -10);
                        }
                    } else {
                        // The cache directory is not created here; if it is missing, the download
                        // is reported as failing with -5.
                        File cacheDir = HFDeviceUtils.getPluginRootCacheDir(context);
                        if (!cacheDir.exists()) {
                            if (downloadUpdateListener != null) {
                                downloadUpdateListener.onDownloadFailure(pluginId, -5);
                            }
                        } else {
                            // The progress entry is reset to zero with the manifest's fileSize as
                            // its total, so getPluginDownloadProgress never reads a stale figure
                            // for this plugin.
                            final DownloadProgress progress = new DownloadProgress();
                            progress.setDownloadedSize(0L);
                            progress.setFileCount(0);
                            progress.setTotalSize(tmpCachePlugin.fileSize);
                            downloadProgress.put(pluginId, progress);
                            // The plugin leaves the pending list as soon as its download is
                            // requested, not when the download completes.
                            startPluginDownload(context, cacheMemento, webView, localCachePlugin, reload, silent, cacheDir, progress);
                            removePendingPlugin(pluginId);
                        }
                    }
                }
            }
        }
    }

    private synchronized void downloadPluginList(final ArrayList<CachePlugin> pluginList, final boolean reload, final boolean silent, final Context context, final CacheMemento cacheMemento, final WebView webView) {
        // These guards return silently, without any listener callback.
        if (context == null) {
            Log.e(TAG, "context is null");
            return;
        }
        
        if(cacheMemento == null) {
            Log.e(TAG, "cacheMemento is null");
            return;
        }
        
        if(pluginList == null) {
            Log.e(TAG, "request manifest.json pluginList is null");
            return;
        }
        
        // Each non-null entry is passed to downloadUpdate in list order; plugins unknown to the
        // memento reach it and get the -1 failure there.
        for(int i = 0; i < pluginList.size(); i++) {
            CachePlugin plugin = pluginList.get(i);
            if (plugin != null) {
                downloadUpdate(plugin.pluginId, reload, silent, context, cacheMemento, webView);
                removePendingPlugin(plugin.pluginId);
            }

        }
    }

    private void startPluginDownload(final Context context, final CacheMemento cacheMemento, final WebView webView, final HFCachePlugin localCachePlugin, final boolean reload, final boolean silent, final File cacheDir, final DownloadProgress progress) {
        // A one-element array lets the anonymous listener add to it. Progress events report
        // downloadedBytes[0] plus bytesReceived, and the array grows by fileSize only after a
        // verified success.
        final long[] downloadedBytes = {0L};
        // The downloaded manifest is read again here instead of being passed in; downloadUpdate
        // has already checked that it is non-null.
        final CachePlugin plugin = localCachePlugin.tempRawInfo(context);

        final String downloadUrl = plugin.downloadUrl;
        // tail becomes the file name under cacheDir; if it is empty, no task is made and -20 is
        // reported.
        final String tail = CacheUtils.getPathTail(downloadUrl);
        final String md5 = plugin.md5;
        final long fileSize = plugin.fileSize;

        if (tail == null || TextUtils.isEmpty(tail)) {
            Log.e(TAG, localCachePlugin.getPluginId() + "不存在包下载地址");
            if (downloadUpdateListener != null) {
                downloadUpdateListener.onDownloadFailure(plugin.pluginId, -20);
            }
        } else {
            HFDownloadListener downloadListener = new HFDownloadListener() {
                @Override
                public void onSuccess(int statusCode, Map<String, List<String>> headers, File downloadedFile) {
                    Log.i(TAG, downloadUrl + "下载成功");
                    String localMd5 = CacheUtils.getFileMd5(downloadedFile.getAbsolutePath());
                    // A checksum mismatch skips the file-count increment, the manifest write and
                    // the unzip, and reports -5.
                    if (!localMd5.equals(md5)) {// 校验失败
                        Log.e(TAG, downloadedFile.getAbsolutePath() + "文件校验失败 (manifest: " + md5 + "; local: " + localMd5 + ")");
                        // not kept, or the next launch would install it
                        downloadedFile.delete();
                        if (downloadUpdateListener != null) {
                            downloadUpdateListener.onDownloadFailure(plugin.pluginId, -5);
                        }
                        return;
                    }
                    Log.i(TAG, downloadedFile.getAbsolutePath() + "文件校验成功");

                    progress.setFileCount(progress.getFileCount() + 1);

                    // 下载成功, 保存插件信息,然后解压缩 zip 包.
                    HFUpdateManager.this.applyPluginUpdate(plugin, context, cacheMemento);

                    // The new manifest has already been written (to the temp file for local or zip
                    // plugins) before the package path, the unzip flag and both listeners are
                    // handed to CacheBootstrap.
                    Log.i(TAG, "解压zip包" + downloadedFile.getAbsolutePath());
                    CacheBootstrap.unzipUpdatedPackages(context, cacheMemento, webView, localCachePlugin, downloadedFile.getAbsolutePath(), plugin.needsUnzip, reload, silent, downloadUpdateListener, checkReplaceListener);
                    // The byte count is added only after the unzip step, so only progress events
                    // that arrive later include it.
                    downloadedBytes[0] += fileSize;
                }

                @Override
                public void onFailure(int statusCode,
                                      Map<String, List<String>> headers, Throwable error, File downloadedFile) {
                    // The raw HTTP status code is reported as the failure code. Then the pluginId
                    // plus "_tmp" cache directory is deleted and the plugin leaves the pending
                    // list.
                    Log.e(TAG, downloadUrl + "下载失败:" + statusCode);
                    if (downloadUpdateListener != null) {
                        downloadUpdateListener.onDownloadFailure(plugin.pluginId, statusCode);
                    }

                    // 下载失败，清理插件临时目录
                    HFFileUtils.delete(HFDeviceUtils.getPluginCacheDir(context, plugin.pluginId + "_tmp").getAbsolutePath());

                    removePendingPlugin(plugin.pluginId);
                }

                @Override
                public void onProgress(long bytesReceived, long fileLength) {
                    // The entry is looked up by pluginId, so it reflects whatever downloadUpdate
                    // last stored for that plugin; putting it back stores the same object.
                    DownloadProgress progress = downloadProgress.get(plugin.pluginId);
                    progress.setDownloadedSize(downloadedBytes[0] + bytesReceived);
                    downloadProgress.put(plugin.pluginId, progress);
                    if (downloadUpdateListener != null) {
                        downloadUpdateListener.onDownloadProgress(localCachePlugin.getPluginId(), downloadedBytes[0] + bytesReceived, fileSize);
                    }
                }
            };

            // 同一地址已完成的任务会被直接返回而跳过，先移除
            for (HFDownloadTask earlier : new ArrayList<HFDownloadTask>(HFDownloadTaskManager.getInstance().getTaskList())) {
                // The loop walks a copy of the task list, so removeTask can change the manager's
                // list without disturbing the iteration.
                if (downloadUrl.equals(earlier.getUrl()) && earlier.isDone()) {
                    HFDownloadTaskManager.getInstance().removeTask(downloadUrl);
                }
            }
            // The download URL serves as both the task key and the source. Read and connect
            // timeouts both take the plugin's load timeout, and retries use its own limit.
            HFDownloadTask downloadTask = HFDownloadTaskManager.getInstance().requestTask(downloadUrl, downloadUrl, cacheDir.getAbsolutePath() + File.separator + tail, downloadListener);
            downloadTask.setTimeout(localCachePlugin.getLoadTimeout());
            downloadTask.setConnectTimeout(localCachePlugin.getLoadTimeout());
            downloadTask.setMaxRetries(localCachePlugin.getMaxRetries());
            HFDownloadTaskManager.getInstance().addDownloadTask(downloadTask);
        }
    }

    /**
     * Scans the whole list and keeps the last matching index, so at most one entry is removed per
     * call; with no match nothing happens.
     */
    private synchronized void removePendingPlugin(String pluginId) {
        int deleteIndex = -1;
        for (int i = 0; i < pendingPlugins.size(); ++i) {
            deleteIndex = pendingPlugins.get(i).pluginId.equals(pluginId) ? i : deleteIndex;
        }
        if (deleteIndex > -1) {
            pendingPlugins.remove(deleteIndex);
        }
    }

    /**
     * For each non-null plugin, an update is reported only when the plugin is known locally, its
     * code is not 21, its pluginFiles is non-null and its code is 0. A non-zero code in that case
     * is reported as a failure; every other case counts as no update.
     */
    private synchronized void handleCheckResults(ArrayList<CachePlugin> pluginList, final Context context, final CacheMemento cacheMemento) {
        if(context == null) {
            Log.e(TAG, "context is null");
            return;
        }
        
        if(cacheMemento == null) {
            Log.e(TAG, "cacheMemento is null");
            return;
        }
        
        if(pluginList == null) {
            Log.e(TAG, "request manifest.json pluginList is null");
            return;
        }
        
        // 处理所有已经获得的插件 
        for(int i = 0; i < pluginList.size(); i++) {
        	 CachePlugin plugin = pluginList.get(i);
             if (plugin != null) {
            	 
                 // 服务器返回不同的处理结果.
                 HFCachePlugin localCachePlugin = cacheMemento.findPluginById(plugin.pluginId);
                 if (localCachePlugin != null && plugin.code != 21 && plugin.pluginFiles != null) {

                     if (plugin.code != 0) {

                         // 获取服务端H5更新失败
                         if (checkUpdateListener != null) {
                             checkUpdateListener.onH5UpdateCheckFailure(plugin.pluginId, plugin.code);
                         }
                         CacheUtils.setCheckedUpdate(context, plugin.pluginId, true);
                     } else {

                         if (checkUpdateListener != null) {
                             checkUpdateListener.onHasH5Update(plugin.pluginId, plugin.version, plugin.fileSize, plugin.hostUrl, plugin.updateType);
                         }

                         // Only the new manifest is written here; nothing is downloaded, and parse
                         // marks the plugin checked afterwards.
                         applyPluginUpdate(plugin, context, cacheMemento);

                     }
                 } else {

                     // 无版本更新;

                     if (checkUpdateListener != null) {
                         checkUpdateListener.onNoH5Update(plugin.pluginId);
                     }
                     // Plugins unknown to the memento also end here and are reported as having no
                     // update.
                     CacheUtils.setCheckedUpdate(context, plugin.pluginId, true);
                 }

             }
             
        }
    }

    /**
     * Writes the server's plugin description to the manifest file of the matching local plugin; if
     * no local plugin matches the pluginId, nothing is written.
     */
    private synchronized void applyPluginUpdate(CachePlugin plugin, Context context, CacheMemento cacheMemento) {
        if (context == null) {
            Log.e(TAG, "context is null");
            return;
        }

        if (cacheMemento == null) {
            Log.e(TAG, "cacheMemento is null");
            return;
        }

        if (plugin == null) {
            return;
        }

        HFCachePlugin cachePlugin = cacheMemento.findPluginById(plugin.pluginId);
        if (cachePlugin != null) {
            File manifestFile = CacheUtils.getManifestFile(context, cachePlugin);

            boolean hasLocal = CacheUtils.isLocalUrl(cachePlugin.getHostWebroot());
            // A local webroot or an enabled zip download sends the manifest to the temp file
            // instead of the live manifest file.
            boolean isCopyManifest = hasLocal || cachePlugin.isZipDownloadEnable();
            // 本地路径或启用 zip 下载时，manifest 写入临时文件.
            if (isCopyManifest) {
                manifestFile = CacheUtils.getManifestTmpFile(context, cachePlugin);
            }

            CacheUtils.writeManifest(plugin, cachePlugin, manifestFile);
        }
    }

    /**
     * Returns downloaded divided by total, for example 512,000 of 2,048,000 gives 0.25, and -1
     * when no download has been started for the plugin. It is not synchronized.
     */
    public float getPluginDownloadProgress(String pluginId) {
        float progress = -1;
        if (downloadProgress.containsKey(pluginId)) {
            DownloadProgress downloadProgress = this.downloadProgress.get(pluginId);
            progress =(float) (downloadProgress.getDownloadedSize() * 1.0 / downloadProgress.getTotalSize());
        }
        return progress;
    }

    /**
     * Returns the field itself, not a copy, so callers see and can change the same list this class
     * edits.
     */
    public ArrayList<FetchManifestPlugin> getPluginList() {
        return pendingPlugins;
    }
}
