/*
 * WebView that sends loadUrl and postUrl through an attached HFCache and falls back to the stock
 * WebView when none is set. superLoadUrl and superPostUrl call the stock methods directly,
 * bypassing these overrides. Every constructor installs an HFCacheWebViewClient, enables
 * JavaScript, disables file access and removes three built-in JavaScript interfaces.
 */
package com.garnonia.hyperion.core.hfcache;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.garnonia.hyperion.core.hfcache.interfaces.HFCacheWebViewInterface;

/**
 * HFCacheWebView扩展了WebView
 */

public class HFCacheWebView extends WebView implements HFCacheWebViewInterface {

	private static final String TAG = HFCacheWebView.class.getSimpleName();

	/**
	 * 主缓存控制器
	 */
	private HFCache cache;

	/**
	 * WebView重定向控制器
	 */
	private HFCacheWebViewClient webViewClient;

	public HFCacheWebView(Context context) {
		super(context);
		initSettings();
	}

	public HFCacheWebView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initSettings();
	}

	public HFCacheWebView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initSettings();
	}

	@SuppressLint("NewApi")
	public HFCacheWebView(Context context, AttributeSet attrs, int defStyle,
						  boolean privateBrowsing) {
		super(context, attrs, defStyle, privateBrowsing);
		initSettings();
	}

	/**
	 * Shared by all constructors; the client is created here so that setHFCache can pass the cache
	 * on to it.
	 */
	private void initSettings() {
		cache = null;
		webViewClient = new HFCacheWebViewClient();
		this.setWebViewClient(webViewClient);

		WebSettings ws = this.getSettings();
		ws.setJavaScriptEnabled(true);
		ws.setAllowFileAccess(false);
		fixLoopHole();
	}

	@Override
	public void loadUrl(String url) {
		if (cache == null) {
			this.superLoadUrl(url);
		} else {
			cache.loadUrl(this, url, true);
		}
	}

	@Override
	public void postUrl(String url, byte[] postData) {
		if (cache == null) {
			this.superPostUrl(url, postData);
		} else {
			cache.postUrl(this, url, true, postData);
		}
	}

	/**
	 * The cache is also handed to the client, so that url loading and request interception use the
	 * same instance; passing null restores stock behaviour for both.
	 */
	@Override
	public void setHFCache(HFCache hfCache) {
		this.cache = hfCache;
		this.webViewClient.setHFCache(cache);
	}

	@Override
	public HFCache getHFCache() {
		return this.cache;
	}

	@Override
	public void superLoadUrl(String url) {
		super.loadUrl(url);
	}

	@Override
	public void superPostUrl(String url, byte[] postData) {
		super.postUrl(url, postData);
	}

	public void clearWebViewCache() {
		// WebView清理
		super.clearCache(true);
	}

	/**
	 * 按下物理返回键
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back first steps back through page history and falls through to the default key handling
		// only when there is no page to return to.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			return (this.backHistory() || super.onKeyDown(keyCode, event));
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * WebView 网页历史后退
	 */
	public boolean backHistory() {
		// 是否上一个页面
		boolean canGoBack = super.canGoBack();
		boolean flag = false;
		if (canGoBack) {
			super.goBack();
			flag = true;
		}
		return flag;
	}

	

	/**
	 * 移除系统自带的可被网页利用的JavaScript接口
	 */
	public void fixLoopHole() {
		// removeJavascriptInterface exists only from API 11, hence the version check.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			super.removeJavascriptInterface("accessibility");
			super.removeJavascriptInterface("accessibilityTraversal");
			super.removeJavascriptInterface("searchBoxJavaBridge_");
		}
	}
}
