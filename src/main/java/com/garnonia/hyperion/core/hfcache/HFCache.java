/*
 * Serves HTML5 plugin pages and their resources to a WebView from a local per-plugin cache, and
 * falls back to the network when the cache cannot answer. loadUrl and postUrl find the plugin that
 * owns a URL through CacheMemento. They may apply downloaded replacement files and start a
 * background update check, then pass the load to the WebView through dispatchLoad.
 * shouldInterceptRequest answers each resource request: for block-mode plugins it polls in 100 ms
 * steps until per-plugin copy and update-check flags or their timeouts are set, then checks the
 * cached file's MD5 against the manifest, or downloads the file into the cache. The fields
 * hfPlugin, prePlugin, pendingPlugin, pluginNativeStorage and webView are shared between these
 * paths: one call sets them and later calls read them.
 */
package com.garnonia.hyperion.core.hfcache;

import android.content.Context;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;

import com.garnonia.hyperion.core.hfasynchttp.http.HFHttpClient;
import com.garnonia.hyperion.core.hfcache.bean.CachePlugin;
import com.garnonia.hyperion.core.hfcache.interfaces.HFCacheCheckUpdateListener;
import com.garnonia.hyperion.core.hfcache.interfaces.HFCacheDownloadListener;
import com.garnonia.hyperion.core.hfcache.interfaces.HFCacheReplaceListener;
import com.garnonia.hyperion.core.hfcache.interfaces.HFCacheUnzipCacheListener;
import com.garnonia.hyperion.core.hfcache.interfaces.HFCacheWebViewInterface;
import com.garnonia.hyperion.core.hfcache.manager.HFUpdateManager;
import com.garnonia.hyperion.core.hfcache.manager.PluginNativeStorage;
import com.garnonia.hyperion.core.hfcache.model.FetchManifestPlugin;
import com.garnonia.hyperion.core.hfcache.model.HFCachePlugin;
import com.garnonia.hyperion.core.hfdownloadmanager.HFDownloadClient;
import com.garnonia.hyperion.core.hfendecrypt.AESCoder;
import com.garnonia.hyperion.core.hflog.HFLogger;
import com.garnonia.hyperion.core.hfutils.HFAppUtils;
import com.garnonia.hyperion.core.hfutils.HFDeviceUtils;
import com.garnonia.hyperion.core.hfutils.HFFileUtils;
import com.garnonia.hyperion.core.hfutils.HFIOUtils;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * 企业移动应用平台：
 * HTML5加速启动包
 */
public class HFCache {

	public static final String updateServer_STG = "http://203.0.113.10:13080/dmz/aopcore_dmz/manifest.mf";

	public static final String updateServer_PRD = "http://app-cms.example/dmz/aopcore_dmz/manifest.mf";

	private static final String TAG = HFCache.class.getSimpleName();

	/** 是否为debug模式 */
	private boolean debug = false;
	/** 上下文 */
	private Context context;
	/** 缓存插件集合对象 */
	private CacheMemento cacheMemento;
	/** manifest解析Plugin */
	private CachePlugin manifestPlugin;
	/** 本地存储仓库对象 */
	private PluginNativeStorage pluginNativeStorage;
	/** 当前正在加载的Plugin对象 */
	private HFCachePlugin hfPlugin;
	/** 当前应用名称代号 */
	private String appName;

	/** WebView */
	private WebView webView;

	/** 上一次加载的 plugin */
	private HFCachePlugin prePlugin;

	/** 当前正在等待资源的 plugin */
	private HFCachePlugin pendingPlugin;

	/**
	 * Handles online-module URLs; loadUrl, postUrl and shouldInterceptRequest consult it before
	 * any local plugin lookup.
	 */
	private PluginCacheManager onlinePluginManager;

	/**
	 * May be null after construction; getHttpClient creates one on first use.
	 */
	private HFHttpClient httpClient;

	/**
	 * 最近一次加载的url
	 */
	private String recentUrl;

	/** H5UpdateCheckListener */
	private HFCacheCheckUpdateListener checkUpdateListener;
	/** H5DownloadListener */
	private HFCacheDownloadListener downloadUpdateListener;
	/** H5ReplaceListener */
	private HFCacheReplaceListener checkReplaceListener;

	/**
	 * 构造函数，需要初始化Context上下文
	 *
	 * @param context 上下文
	 */
	public HFCache(Context context, String appName,
				   HFHttpClient httpClient) {

		// With a null context every field stays unset, so initCache later logs an error and
		// returns.
		if (context == null) {

			HFLogger.e(TAG, "context 为空。HFCache 缓存机制启动失败！");
			return;
		}

		// Keeps only the application context, so this long-lived object does not hold on to the
		// caller's Activity.
		this.context = context.getApplicationContext();
		this.cacheMemento = new CacheMemento(context, this);
		this.appName = appName;
		this.onlinePluginManager = new PluginCacheManager(this);
		this.httpClient = httpClient;
	}

	@Deprecated
	public HFCache(String appName, Context context) {
		this(context, appName, null);
	}

	@Deprecated
	public HFCache(Context context) {
		this(context, HFAppUtils.getAppName(context), null);
	}

	/**
	 * 设置是否为debug模式
	 *
	 * @param debug 是否为debug模式
	 */
	public void setDebug(boolean debug) {
		this.debug = debug;
	}

	/**
	 * 添加HFCachePlugin
	 *
	 * @param hfPlugin HFCachePlugin对象
	 */
	public void addHFCachePlugin(final HFCachePlugin hfPlugin) {
		cacheMemento.addPlugin(hfPlugin);
	}

	/**
	 * 删除HFCachePlugin
	 *
	 * @param hfPlugin HFCachePlugin对象
	 */
	public void delHFCachePlugin(final HFCachePlugin hfPlugin) {
		cacheMemento.removePlugin(hfPlugin);
	}

	/**
	 * 销毁缓存机制, 一般应用不需要调用。
	 * <p>类似hflog等仅在初始化的时候存在的起机器，外部不需要调用。</p>
	 */
	public void destroy() {
		cacheMemento.clearPlugins();
	}

	/******************************************************************
	 * 初始化传统缓存
	 */
	public void initCache() {
		initCache(null);
	}

	/**
	 * 初始化传统缓存
	 *
	 * @param unzipCache       解压缓存监听
	 */
	public void initCache(final HFCacheUnzipCacheListener unzipCache) {

		if (context == null) {
			HFLogger.e(TAG, "mContext is null");
			return;
		}

		if (cacheMemento == null) {
			HFLogger.e(TAG, "mCacheMemento is null");
			return;
		}

		// Applies pending downloaded files for every registered plugin first, then bootstraps;
		// webView is whatever shouldInterceptRequest last stored, so it may still be null here.
		checkReplace(cacheMemento.getPluginIds());
		CacheBootstrap.init(context, cacheMemento, webView, unzipCache);
	}

	/******************************************************************
	 * 覆盖WebView的loadUrl接口方法，实现判断 url 是否拥有对应的缓存功能
	 *******************************************************************
	 * <p>
	 * 若果缓存机制不支持，则用默认的loadUrl执行
	 *******************************************************************
	 *
	 * @param hfWebView                      instanceof WebView
	 * @param url                            加载的 url
	 * @param readyPluginImmediate           为 true 时走插件缓存流程，否则直接加载
	 */
	public void loadUrl(final HFCacheWebViewInterface hfWebView,
                               final String url, boolean readyPluginImmediate) {

		// URL = 在线模块 URL
		if (onlinePluginManager.isOnlineUrl(url)) {
			// Online-module URLs skip all plugin handling and go straight to the WebView.
			dispatchLoad(hfWebView, url, null, 0);
			return;
		}

		// ensure local plugin
		if (cacheMemento != null) {
			HFCachePlugin recentPlugin = cacheMemento.getCurrentPlugin();
			HFCachePlugin plugin = cacheMemento.findPluginByWebroot(url);
			// Runs a replacement when there is no current plugin, or when the URL belongs to a
			// different plugin. checkReplaceCurrent acts on hfPlugin, which still holds the
			// previous load's plugin, because loadWithPlugin assigns it only afterwards.
			if (recentPlugin == null || (plugin != null && !plugin.getPluginId().equals(recentPlugin.getPluginId()))) {
				checkReplaceCurrent();
			}
		}

		loadWithPlugin(hfWebView, url, null, readyPluginImmediate, 0);
	}

	public void postUrl(final HFCacheWebViewInterface hfWebView,
                               final String url, boolean readyPluginImmediate, byte[] postData) {

		// URL = 在线模块 URL
		if (onlinePluginManager.isOnlineUrl(url)) {
			// Same routing as loadUrl with hookMethod 1 so the body is posted, but without the
			// replacement check.
			dispatchLoad(hfWebView, url, postData, 1);
			return;
		}

		loadWithPlugin(hfWebView, url, postData, readyPluginImmediate, 1);
	}

	/**
	 * 重置当前插件
	 */
	public void resetCurrentPlugin(){
		hfPlugin = null;
	}

	/**
	 * 覆盖WebViewClient的shouldInterceptRequest方法，获取资源文件的缓存
	 *
	 * @param webView WebView对象
	 * @param url     URL地址
	 * @return WebResourceResponse
	 */
	@SuppressWarnings("deprecation")
	public WebResourceResponse shouldInterceptRequest(final WebView webView,
                                                             final String url) {

		// Remembered so that later replacement, update and download calls can pass this WebView
		// along.
		this.webView = webView;

		WebResourceResponse response = onlinePluginManager.interceptRequest(webView, url);
		if (response != null) {
			return response;
		}

		// Returning null lets the WebView fetch the resource itself; every fallback below relies
		// on this.
		if (!cacheMemento.isHoneycombOrLater()) {
			HFLogger.i(TAG, "系统不支持缓存，直接在线请求：" + url);
			return null;
		}

		if (context == null) {
			context = webView.getContext().getApplicationContext();
		}

		if (!(webView instanceof HFCacheWebViewInterface)) {
			HFLogger.i(TAG, "非HFCacheWebViewInterface,直接在线请求：：" + url);
			return null;
		}
		// -- start 缓存验证 根据url判断拦截策略
		final HFCachePlugin plugin = cacheMemento.findPluginByWebroot(url);
		if (plugin == null) {
			HFLogger.i(TAG, "当前url不处于任何插件，直接在线请求：" + url);
			return null;
		}
		/**
		 * 如果当前文件格式不支持缓存则直接请求
		 */
		if (!plugin.isInterceptUrlFiles(url)) {
			HFLogger.i(TAG, "非可缓存格式，直接在线请求：" + url);
			return null;
		}
		// localUrl drops the scheme and key also drops the query; key is the name looked up in the
		// manifest for MD5 and encryption.
		final String localUrl = CacheUtils.stripScheme(url);
		String key = CacheUtils.stripQuery(localUrl);
		/**
		 * 不属于站点内链接则直接在线请求
		 */
		if (!CacheUtils.isSameBase(url, plugin.getHostWebroot())) {
			HFLogger.i(TAG, "不属于站点内链接，直接在线请求：" + url);
			return null;
		}
		// Stored in the shared field, because loadCachedFile reads this same storage to build the
		// cache path.
		pluginNativeStorage = cacheMemento.getPluginCache(plugin.getPluginId());
		// 阻塞模式下等待资源文件准备就绪
		boolean isUpdated = false;
		boolean isCheckedUpdate = false;
		// The loop keeps waiting while either of two conditions holds. First: the files are not
		// yet updated, initTimeout is positive, not all plugins are copied and no init timeout is
		// recorded. Second: the update check is not done, loadTimeout is positive and no
		// check-update timeout is recorded. Example: with initTimeout 3000 and loadTimeout 0, only
		// the first condition counts, so the loop ends as soon as copying is done and isUpdated is
		// true.
		if (plugin.isBlockMode()) {

			long sleepTime = 0L;
			while (true) {
				final String pluginId = plugin.getPluginId();
				final String hostWebroot = plugin.getHostWebroot();
				boolean isCopyFileDone = CacheUtils.isCopyFileDone(context, pluginId);
				if (isCopyFileDone) {
					if (plugin.isUpdated()) {
						isUpdated = true;
						CacheUtils.setInitTimeout(context, pluginId, false);
					}
					// Offline, with the plugin either offline-enabled or rooted at a local URL,
					// the request counts as both updated and checked, so no network update check
					// is awaited.
					if (HFDeviceUtils.isNetworkAvailable(context) == false && (plugin.isOfflineEnable() || CacheUtils.isLocalUrl(hostWebroot))) {
						isUpdated = true;
						isCheckedUpdate = true;
						CacheUtils.setInitTimeout(context, pluginId, false);
					}
				}
				// This flag is stored per plugin; checkUpdate clears it before each new check.
				if (CacheUtils.hasCheckedUpdate(context, pluginId)) {
					isCheckedUpdate = true;
					CacheUtils.setCheckUpdateTimeout(context, pluginId, false);
				}
				if (!(
						(!isUpdated && plugin.getInitTimeout() > 0 && !CacheUtils.areAllPluginsCopied(context, cacheMemento) && !CacheUtils.isInitTimeout(context, pluginId) ) ||
								(!isCheckedUpdate && plugin.getLoadTimeout() > 0 && !CacheUtils.isCheckUpdateTimeout(context, pluginId) )
				)) {
					break;
				}
				try {
					HFLogger.i(TAG, "等待资源准备就绪..." + "(" + sleepTime + "ms,Max:" + plugin.getInitTimeout() + "ms)");
					// sleepTime counts only the sleeps, so the real wait is slightly longer than
					// the logged value.
					Thread.sleep(100);
					sleepTime += 100;

					// pendingPlugin is shared by all intercept calls. When a request for another
					// plugin has taken it over, this wait restarts with fresh flags and a zeroed
					// timer for this plugin.
					if (this.pendingPlugin == null){
						this.pendingPlugin = plugin;
					}

					if (!this.pendingPlugin.getPluginId().equals(pluginId)){
						HFLogger.i(TAG, "发生插件更换，退出当前插件");
						this.pendingPlugin = plugin;
						pluginNativeStorage = cacheMemento.getPluginCache(pluginId);
						isUpdated = false;
						isCheckedUpdate = false;
						plugin.isBlockMode();
						sleepTime = 0L;
						continue;
					}

					boolean isLocalUrl = CacheUtils.isLocalUrl(hostWebroot);
					HFLogger.i(TAG, "isLocal:" + isLocalUrl + ",root:" + hostWebroot);
					/*
					 * 非本地plugin
					 */
					if (!isLocalUrl) {
						// Non-local plugin, init timeout: with initTimeout 2000, the 21st sleep
						// makes sleepTime 2100 > 2000. Recording the timeout lets later requests
						// skip the wait through isInitTimeout.
						if (!CacheUtils.isCopyFileDone(context, pluginId) && plugin.getInitTimeout() > 0 && sleepTime > plugin.getInitTimeout()) {
							HFLogger.i(TAG, pluginId + "插件缓存初始化超时");
							CacheUtils.setInitTimeout(context, pluginId, true);
							break;
						} else if (plugin.getLoadTimeout() > 0 && sleepTime > plugin.getLoadTimeout()) {
							HFLogger.i(TAG, pluginId + "检查更新超时");
							CacheUtils.setCheckUpdateTimeout(context, pluginId, true);
							break;
						}
					} else {
						// A local plugin records no timeout flag and answers with an empty page
						// once the wait passes initTimeout. If initTimeout is 0 and the wait comes
						// only from loadTimeout, this happens after the first 100 ms.
						if (sleepTime > plugin.getInitTimeout()) {
							return createEmptyResponse();
						}
					}
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		}
		// 资源文件准备就绪继续进行缓存验证获取文件输入流
		boolean isLocal = CacheUtils.isLocalUrl(url);
		// Before an update check completes, a non-local resource is downloaded again into its
		// cache path, which overwrites the old copy; null hands the request to the WebView.
		if (!isCheckedUpdate && !isLocal) {
			HFLogger.i(TAG, "未完成更新检查，走网络请求:" + url);
			String pathMap = this.pluginNativeStorage.toCachePath(url);
			if (pathMap != null) {
				File file = new File(pathMap);
				return loadNetworkFile(url, file, plugin);
			}
			return null;
		}

		// A manifest entry exists: the cached file is served only when its MD5 matches. A
		// non-local mismatch downloads the file again over it, and a local mismatch falls through
		// to the empty response below.
		String md5ForFilePath = plugin.md5ForFilePath(context, key);
		if (md5ForFilePath != null) {
			String memoryPathMap = this.pluginNativeStorage.toCachePath(key);
			if (memoryPathMap != null) {

				// 判断url对应的缓存文件是否存在(Memory)
				final File cachedFile = new File(memoryPathMap);
				if (cachedFile.exists()) {
					// 判断文件MD5
					String localFileMd5 = CacheUtils.getFileMd5(memoryPathMap);
					if (md5ForFilePath.equals(localFileMd5)) {
						HFLogger.i(TAG, "文件 " + memoryPathMap + " MD5检验成功！直接加载本地资源");
						return loadCachedFile(url, cachedFile, plugin);
					} else if (!isLocal) {
						HFLogger.i(TAG, "文件 " + memoryPathMap + " MD5检验失败(local:" + localFileMd5 + "; manifest: " + md5ForFilePath + ")，走网络请求");
						return loadNetworkFile(url, cachedFile, plugin);
					}
				} else {
					if (!isLocal) {
						// Clears whatever sits at that path before downloading the missing file
						// into it.
						HFFileUtils.delete(memoryPathMap);
						HFLogger.i(TAG, "没找到本地对应的缓存文件，走网络请求");
						return loadNetworkFile(url, cachedFile, plugin);
					}
				}
			}
		} else {

			// No manifest entry for key: the path is mapped from the full url, and an existing
			// file is served without any MD5 check.
			String mapPath = this.pluginNativeStorage.toCachePath(url);
			if (mapPath != null) {
				final File cachedFile = new File(mapPath);
				if (cachedFile.exists()) {

					return loadCachedFile(url, cachedFile, plugin);

				} else if (!isLocal) {

					HFLogger.i(TAG,"没找到 Manifest 文件对应的条目 ，走网络请求:" + key);
					return loadNetworkFile(url, cachedFile, plugin);
				}
			}
		}
		// Local plugins cannot fall back to the network, so a miss is answered here with an empty
		// page instead of null.
		if (isLocal) {

			HFLogger.i(TAG,"没找到 Manifest 文件对应的条目 ，本地插件，未找到返回空白:" + key);
			return createEmptyResponse();
		}
		return null;
	}

	/**
	 * Empty text/html body, used for local-plugin misses and waits that time out.
	 */
	private WebResourceResponse createEmptyResponse() {
		return new WebResourceResponse("text/html", "UTF-8", new ByteArrayInputStream("".getBytes()));
	}

	public HFCachePlugin getHFPlugin() {
		return hfPlugin;
	}

	public PluginNativeStorage getPluginNativeStorage() {
		return this.pluginNativeStorage;
	}

	public CachePlugin getManifestPlugin() {
		return manifestPlugin;
	}

	public void clearWebview() {
		this.webView = null;
	}

	// hookMethod: 0 = loadUrl, 其他 = postUrl
	private void dispatchLoad(final HFCacheWebViewInterface hfWebView, final String url, byte[] postData, int hookMethod) {
		// hookMethod 0 loads through superLoadUrl; any other value posts postData through
		// superPostUrl.
		if (hookMethod == 0) {
			hfWebView.superLoadUrl(url);
		}else{
			hfWebView.superPostUrl(url,postData);
		}
	}

	private void loadWithPlugin(final HFCacheWebViewInterface hfWebView,
								String url, byte[] postData, final boolean readyPluginImmediate,
								final int hookMethod) {
		if (TextUtils.isEmpty(url))
			return;

		// hfPlugin and recentUrl change on every non-empty load, including loads that end up with
		// no plugin.
		this.hfPlugin = cacheMemento.findPluginByWebroot(url);

		this.recentUrl = url;

		if (hfPlugin == null) {
			dispatchLoad(hfWebView, url, postData, hookMethod);
			return;
		}

		if (!url.startsWith("http:") && !url.startsWith("https:")) {

			if (url.startsWith("ftp:") || url.startsWith("ftps:") ||
                    url.startsWith("about:") || url.startsWith("javascript:")) {
				dispatchLoad(hfWebView, url, postData, hookMethod);
				return;
			}

			if (!url.contains("://")) {
				url = "local://".concat(url);
			}

			boolean isLocal = url.startsWith("local://");

			if (!isLocal) {
				HFLogger.i(TAG, "URL " + url + " 没有对应的插件，走在线请求");
				dispatchLoad(hfWebView, url, postData, hookMethod);
				return;
			}
		}

		// Only readyPluginImmediate on a supported API level goes through doManifestCache;
		// otherwise the plain URL is loaded.
		if (readyPluginImmediate) {
			if (!cacheMemento.isHoneycombOrLater()) {

				// 系统不支持缓存
				// 直接加载网络URL即可
				dispatchLoad(hfWebView, url, postData, hookMethod);
			} else {
				// 优先选择本地文件资源
				doManifestCache(hfWebView, url, postData, hookMethod);
			}
			// prePlugin is set after doManifestCache, so that method compares against the previous
			// load's plugin.
			this.prePlugin = this.hfPlugin;
		} else {
			// 默认为网络资源加载， 交由真实的URL
			dispatchLoad(hfWebView, url, postData, hookMethod);
		}
	}

	/**
	 * Points the shared storage at hfPlugin's cache; does nothing when no plugin is loaded.
	 */
	private void updatePluginStorage() {

		if (this.hfPlugin == null)
			return;

		final String pluginID = this.hfPlugin.getPluginId();
		this.pluginNativeStorage = cacheMemento.getPluginCache(pluginID);
	}

	public String getRecentUrl(){
		return this.recentUrl;
	}

	/**
	 * 检查单个插件的替换
	 * @param pluginId : 插件Id
	 */
	public void checkReplace(String pluginId){
		checkReplace(pluginId, false);
	}

	/**
	 * 检查单个插件的替换
	 * @param pluginId : 插件Id
	 */
	public void checkReplace(String pluginId, boolean forceReplace){
		HFCachePlugin curPlugin = hfPlugin;
		// Refuses with code -3 while the stored WebView is visible and showing this plugin, unless
		// forceReplace is set, so files are not swapped under a displayed page.
		if(webView != null && webView.isShown() && curPlugin != null && pluginId.equals(curPlugin.getPluginId()) && !forceReplace){
			if(checkReplaceListener != null) {
				checkReplaceListener.onReplaceFailure(pluginId, -3);
			}
			return;
		}
		// An unknown pluginId ends here without calling any listener.
		HFCachePlugin cp = cacheMemento.findPluginById(pluginId);
		if(cp != null) {
			// 本地存在文件时才需要完成替换
			if(CacheUtils.isPluginCached(context,cp)){
				if(checkReplaceListener != null) {
					checkReplaceListener.onReplaceStart(pluginId);
				}
				PluginNativeStorage storage = new PluginNativeStorage(context,cp);
				HFLogger.i(TAG,"插件"+cp.getPluginId()+"需要完成替换");
				// replaceManifest runs only if replaceCache succeeded; either failure reports code
				// -5.
				if (storage.replaceCache(pluginId, cacheMemento, webView, forceReplace)
						&& storage.replaceManifest(pluginId,cacheMemento)) {
					// 成功
					CacheUtils.setCopyFileDone(context,pluginId,true);
					if(checkReplaceListener != null){
						checkReplaceListener.onReplaceFinished(pluginId);
					}
				}else{
					if(checkReplaceListener != null) {
						checkReplaceListener.onReplaceFailure(pluginId, -5);
					}
				}
			}else{
				// Nothing cached locally: reported as skipped and then finished, so listeners
				// waiting for completion still get onReplaceFinished.
				if(checkReplaceListener != null){
					checkReplaceListener.onReplaceSkipped(pluginId);
					checkReplaceListener.onReplaceFinished(pluginId);
				}
			}
		}
	}

	/**
	 * 检查所有插件的替换
	 * @param pluginIds
	 */
	public void checkReplace(ArrayList<String> pluginIds){
		checkReplace(pluginIds,false);
	}

	/**
	 * 检查所有插件的替换
	 * @param pluginIds
	 */
	public void checkReplace(ArrayList<String> pluginIds, boolean forceReplace){
		HFLogger.i(TAG,"检查完成所有插件的替换");
		if (pluginIds != null) {
			for (String pluginId : pluginIds) {
				checkReplace(pluginId,forceReplace);
			}
		}
	}

	/**
	 * 添加回调监听
	 * @param pluginIds
	 * @param checkReplaceListener
	 */
	public void checkReplace(ArrayList<String> pluginIds,HFCacheReplaceListener checkReplaceListener,boolean forceReplace){
		setCheckReplaceListener(checkReplaceListener);
		checkReplace(pluginIds,forceReplace);
	}

	private void doManifestCache(final HFCacheWebViewInterface hfWebView, final String url,byte[] postData, int hookMethod) {

		HFLogger.i(TAG, "doManifestCache : " + url);

		this.updatePluginStorage();

		final HFCachePlugin recentInstallPlugin = cacheMemento.getCurrentPlugin();
		if (recentInstallPlugin == null) {
			dispatchLoad(hfWebView, url, postData, hookMethod);
		} else {

			// An update check starts only when the current plugin auto-updates and differs from
			// the previously loaded one. Both timeout flags are cleared so block-mode requests
			// wait again.
			if (recentInstallPlugin.isAutoUpdate()) {

				if (prePlugin == null
						|| !prePlugin.getPluginId().equals(recentInstallPlugin.getPluginId())){
					startUpdateCheck();
					CacheUtils.setInitTimeout(context, recentInstallPlugin.getPluginId(), false);
					CacheUtils.setCheckUpdateTimeout(context, recentInstallPlugin.getPluginId(), false);
				}
			}

			// The page load is not held back by the update check; the check runs on an AsyncTask.
			dispatchLoad(hfWebView, url, postData, hookMethod);
		}
	}

	public ArrayList<String> getPluginIdList(){
		return this.cacheMemento.getPluginIds();
	}

	/**
	 * 设置检查网站是否需要更新的监听事件
	 * @param checkUpdateListener
	 */
	public synchronized void setCheckUpdateListener(final HFCacheCheckUpdateListener checkUpdateListener) {
		// Each setter also forwards the listener to the HFUpdateManager singleton, so the latest
		// listener set applies there to all users of that manager.
		this.checkUpdateListener = checkUpdateListener;
		HFUpdateManager.getInstance().setCheckUpdateListener(checkUpdateListener);
	}

	/**
	 * 设置下载网站的监听事件
	 * @param downloadUpdateListener
	 */
	public synchronized void setDownloadUpdateListener(final HFCacheDownloadListener downloadUpdateListener) {
		this.downloadUpdateListener = downloadUpdateListener;
		HFUpdateManager.getInstance().setDownloadUpdateListener(downloadUpdateListener);
	}

	/**
	 * 设置替换文件监听事件
	 * @param checkReplaceListener
	 */
	public synchronized void setCheckReplaceListener(final HFCacheReplaceListener checkReplaceListener) {
		this.checkReplaceListener = checkReplaceListener;
		HFUpdateManager.getInstance().setCheckReplaceListener(checkReplaceListener);
	}
	
	/**
	 * 检查版本更新
	 * @param pluginIdList
	 */
	public void checkUpdate(final ArrayList<String> pluginIdList) {
		this.checkUpdate(pluginIdList, false);
	}
	
	/**
	 * 检查版本更新
	 * @param pluginIdList
	 * @param allUpdate
	 */
	public void checkUpdate(final ArrayList<String> pluginIdList, boolean allUpdate) {
		this.checkUpdate(pluginIdList, allUpdate, false);
	}

	/**
	 * 检查版本更新
	 * @param pluginIdList : 应用Id的ArrayList集合
	 * @param allUpdate
	 * @param needWifi
	 */
	public void checkUpdate(final ArrayList<String> pluginIdList, boolean allUpdate, boolean needWifi) {

		// Builds one fetch entry per known plugin, carrying the version of its cached manifest.
		final ArrayList<FetchManifestPlugin> fetchPluginList = new ArrayList<FetchManifestPlugin>();

		for (String pluginId : pluginIdList) {
			/*
			 * 是否需要发送Checkupdate的请求，依据当前版本号
			 */
			FetchManifestPlugin fp = new FetchManifestPlugin();
			fp.pluginId = pluginId;

			final HFCachePlugin cachePlugin = cacheMemento.findPluginById(pluginId);
			// 若存在 本地对象，则 会发请求， 若不存在则在 checkupdatelistener中， onH5UpdateCheckFailure
			if(cachePlugin != null){

				// Clearing the checked flag makes shouldInterceptRequest treat this plugin as
				// unchecked until the new check completes.
				CacheUtils.setCheckedUpdate(context, pluginId, false);
				File manifestFile = CacheUtils.getManifestFile(context, cachePlugin);
				// manifestPlugin is reset on each pass, so after the loop it holds the manifest
				// read for the last known plugin.
				manifestPlugin = null;

				if(manifestFile.exists()){
					manifestPlugin = CacheUtils.readCachePlugin(cachePlugin, manifestFile);
				}

				if (manifestPlugin != null && !TextUtils.isEmpty(manifestPlugin.version)) {

					fp.pluginVersion = manifestPlugin.version;
					fetchPluginList.add(fp);
				}else {
					if(manifestFile.exists()){
						HFLogger.e(TAG, "manifest 文件：" + manifestFile.getAbsolutePath() + "解析失败。\r\n将使用 version=0 请求该插件的 manifest ");
					}else{
						HFLogger.i(TAG, "找不到 manifest 文件：" + manifestFile.getAbsolutePath() + "\r\n将使用 version=0 请求该插件的 manifest ");
					}
					// A missing or unreadable manifest, or one without a version, requests with
					// "0".
					fp.pluginVersion = "0";
					fetchPluginList.add(fp);
				}
			} else {
				// Unknown ids get failure code -1 and are left out of the request.
				if(checkUpdateListener != null){//存在客户端能获取到pluginId,但是cacheMemento没有获取到这个pluginId的清空
					checkUpdateListener.onH5UpdateCheckFailure(pluginId,-1);
				}
			}
		}

		// The request goes out even when fetchPluginList is empty; a null httpClient is replaced
		// by a new one first.
		HFUpdateManager.getInstance().fetchManifest(context, cacheMemento, webView, fetchPluginList, appName, allUpdate, needWifi,getHttpClient());
	}

	public void checkOnlineUpdate() {

		String appName = this.appName;
		// Online modules are checked against this app's version name.
		String versionName = HFAppUtils.getVersionName(context);

		onlinePluginManager.checkUpdate(context, appName, versionName);
	}

	public List<CachePlugin> getOnlinePlugins() {
		return onlinePluginManager.getOnlinePlugins();
	}

	public void clearAllOnlinePlugins() {
		onlinePluginManager.clearAll();
	}

	public HFCachePlugin getPrePlugin() {
		return prePlugin;
	}

	Context getContext() {
		return context;
	}

	boolean isDebug() {
		return debug;
	}


	public void downloadUpdate(String pluginId) {
		downloadUpdate(pluginId, false);
	}

	public void downloadUpdate(String pluginId, HFCacheDownloadListener downloadListener, boolean weakReference) {
		setDownloadUpdateListener(downloadListener);
		downloadUpdate(pluginId,weakReference);
	}

	/**
	 * 下载更新
	 * @param pluginId : 应用Id
	 * @param weakReference
	 */
	public void downloadUpdate(String pluginId,boolean weakReference){
		HFUpdateManager.getInstance().downloadUpdate(pluginId, weakReference, false, context, cacheMemento, webView);
	}

	/**
	 * Synchronized so that concurrent first calls create only one client.
	 */
	public synchronized HFHttpClient getHttpClient() {
		if (this.httpClient == null) {
			this.httpClient = new HFHttpClient();
		}
		return this.httpClient;
	}

	/**
	 * Wraps the single hfPlugin id in a list and runs a non-forced replacement; does nothing when
	 * no plugin is loaded.
	 */
	private void checkReplaceCurrent(){
		if(hfPlugin != null) {
			final ArrayList<String> pluginIdList = new ArrayList<String>();
			pluginIdList.add(hfPlugin.getPluginId());
			checkReplace(pluginIdList,false);
		}
	}

	private void startUpdateCheck() {
		new CheckUpdateTask().execute();
	}

	/**
	 * 等待当前插件的 manifest 文件就绪后检查更新
	 */
	class CheckUpdateTask extends AsyncTask<Object, Void, Object>{

        @Override
        protected Object doInBackground(Object... object) {
			// First waits at most about 1000 ms for context and hfPlugin. It then waits for the
			// plugin's manifest file until initTimeout; an initTimeout of 0 means it waits with no
			// limit. After that it runs checkUpdate for hfPlugin off the UI thread. sleepTime is
			// shared by both waits.
			long sleepTime = 0;
			while(true) {
				if (context == null || hfPlugin == null) {
					try {
						Thread.sleep(100);
						sleepTime += 100;
						if (sleepTime <= 1000) {
							continue;
						}
					} catch (Exception e) {
						// An interrupted sleep does not add to sleepTime, so the wait goes on.
						HFLogger.e(TAG, e.getMessage());
						continue;
					}
				} else {
					File manifestFile = CacheUtils.getManifestFile(context, hfPlugin);
					if (!manifestFile.exists()) {
						try {
							Thread.sleep(100);
							sleepTime += 100;
							if (hfPlugin.getInitTimeout() == 0 || sleepTime <= hfPlugin.getInitTimeout()) {
								continue;
							}
						} catch (Exception e) {
							HFLogger.e(TAG, e.getMessage());
							continue;
						}
					}
				}
				break;
			}
			ArrayList<String> arrayList = new ArrayList<String>();
			if (hfPlugin != null && context != null) {
				arrayList.add(hfPlugin.getPluginId());
				checkUpdate(arrayList);
			}
			return null;
        }
    }

	static WebResourceResponse fetchAndLoad(String url, File toFile, boolean writeAsEncrypted, String key) {
		if (url.startsWith("local://"))
			return null;

		String uri = CacheUtils.stripQuery(url);
		try {
			// Downloads synchronously on the intercepting thread, encrypts in place if needed,
			// then reads the file back through readCachedFile so the response is decrypted the
			// same way a cache hit would be. Any exception returns null and leaves the request to
			// the WebView.
			HFDownloadClient.downloadSync(url, toFile);
			if (writeAsEncrypted) {
				encryptFile(toFile, key);
			}
			HFLogger.i(TAG, "请求文件成功:\nuri：" + uri + "\n保存路径：" + toFile.getAbsolutePath());
			// 请求成功后，从文件读取 且mimetype赋值
			return readCachedFile(url, toFile, writeAsEncrypted, key);
		} catch (Exception e) {
			// 请求失败
			HFLogger.i(TAG, "请求文件失败:" + e.getMessage() + "\nuri:" + uri);
			return null;
		}
	}

	/**
	 * Renames the file to "<name>.tmp1", encrypts that into the original path, then deletes the
	 * temporary file. If the rename fails, the file is left as it was.
	 */
	private static File encryptFile(File file, String key) {
		String tmpFileName = file.getName() + ".tmp1";
		File tmpFile = new File(file.getParentFile(), tmpFileName);
		if (file.renameTo(tmpFile)) {
			try {
				AESCoder.encrypt(tmpFile, file, key);
			} catch (Exception e) {
				HFLogger.e(TAG, e);
			}
			tmpFile.delete();
		}
		return file;
	}

	/**
	 * Whether the download is stored encrypted is decided per resource from the scheme- and
	 * query-less key.
	 */
	private WebResourceResponse loadNetworkFile(String url, File toFile, HFCachePlugin plugin) {
		// url，处理掉参数
		String key = CacheUtils.stripQuery(CacheUtils.stripScheme(url));

		return fetchAndLoad(url, toFile, plugin.isFileEncrypted(context, key), plugin.getPluginKey());
	}

	private WebResourceResponse loadCachedFile(String url, File cachedFile, HFCachePlugin plugin) {
		// url，处理掉参数
		String key = CacheUtils.stripQuery(CacheUtils.stripScheme(url));
		// The cache path, not the request URL, goes to readCachedFile, so the MIME type follows
		// the cache file's suffix.
		String recentCacheFilePath = this.pluginNativeStorage.toCachePath(url);

		return readCachedFile(recentCacheFilePath, cachedFile, plugin.isFileEncrypted(context, key), plugin.getPluginKey());

	}

	// 读取缓存文件，按后缀设置 mimetype
	static WebResourceResponse readCachedFile(String url, File cachedFile, boolean isFileEncrypted, String key) {
		// Reads the whole file into memory. Decrypted content becomes a String and then UTF-8
		// bytes, and a null decryption result returns null.
		try {
			final FileInputStream fis = new FileInputStream(cachedFile);
			byte[] bytes = HFIOUtils.readAllBytesAndClose(fis);
			if (isFileEncrypted) {
				String decryptedString = AESCoder.decryptBytes(bytes, key);
				if (decryptedString == null) {
					return null;
				}
				bytes = decryptedString.getBytes("UTF-8");
			}
			ByteArrayInputStream bais = new ByteArrayInputStream(bytes);
			final WebResourceResponse resourceResponse;
			String path = CacheUtils.stripQuery(url);
			// MIME type is chosen by suffix after the query is stripped: ".css" gives text/css,
			// ".js" gives text/javascript, and any other suffix gives text/html.
			if (path.endsWith(".css")) {
				resourceResponse = new WebResourceResponse("text/css", "UTF-8", bais);
			} else if (path.endsWith(".js")) {
				resourceResponse = new WebResourceResponse("text/javascript", "UTF-8", bais);
			} else {
				resourceResponse = new WebResourceResponse("text/html", "UTF-8", bais);
			}
			HFLogger.i(TAG, "使用文件缓存：" + url);
			return resourceResponse;
		} catch (FileNotFoundException e) {
			HFLogger.e(TAG, "文件：" + url + "没找到");
		} catch (IOException e) {
			HFLogger.e(TAG, "文件：" + url + "读取失败");
		}
		return null;
	}

}
