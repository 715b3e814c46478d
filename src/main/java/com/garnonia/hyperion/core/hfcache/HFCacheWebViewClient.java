/*
 * WebViewClient that opens tel: links in the dialer, logs the time between onPageStarted and
 * onPageFinished, and hands resource requests to the HFCache when one is set. With no cache, every
 * other callback keeps the default WebViewClient behaviour.
 */
package com.garnonia.hyperion.core.hfcache;

import android.annotation.SuppressLint;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.garnonia.hyperion.core.hfcache.interfaces.HFCacheWebViewClientInterface;
import com.garnonia.hyperion.core.hflog.HFLogger;

public class HFCacheWebViewClient extends WebViewClient implements
		HFCacheWebViewClientInterface {

	public static final String TAG = HFCacheWebViewClient.class.getSimpleName();
	private HFCache cache;

	// 记录webview加载开始和结束时间，用于计算加载耗时
	private long pageStartTime = 0;
	private long pageFinishTime = 0;

	/**
	 * 开始重定向
	 */
	@Override
	public boolean shouldOverrideUrlLoading(WebView view, String uri) {
		HFLogger.d(TAG, "shouldOverrideUrlLoading uri: " + uri);
		boolean flag = false;
		// tel: links always return true, so the WebView never loads them, even when the context is
		// null or no dialer activity exists.
		if (uri.startsWith("tel:")) {
			// 拦截拨打电话请求
			try {
                Intent intent = new Intent(Intent.ACTION_DIAL);
                intent.setData(Uri.parse(uri));

                Context ctx = view.getContext();
                if (ctx != null) {
                    // NEW_TASK is required because the view's context need not be an Activity.
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    ctx.startActivity(intent);
                }
			} catch (ActivityNotFoundException ex) {
				HFLogger.e(TAG, "电话 " + uri + " 拨打失败: " + ex.toString());
			}
            flag = true;
		} else {
			flag = super.shouldOverrideUrlLoading(view, uri);
		}

		return flag;
	}

	public void onPageStarted(WebView view, String url, Bitmap favicon) {
		pageStartTime = System.currentTimeMillis();
		HFLogger.d(TAG, "onPageStarted:" + url);
	}

	public void onPageFinished(WebView view, String url) {
		pageFinishTime = System.currentTimeMillis();
		// The elapsed time is the wall-clock difference from the last onPageStarted; for example,
		// a start at 1000 and a finish at 1350 logs 350 ms. It is only meaningful when both
		// callbacks refer to the same page.
		HFLogger.d("Timing", "加载" + url + "耗时为：" + (pageFinishTime - pageStartTime) + "毫秒");
		super.onPageFinished(view, url);
	}

	public void onReceivedError(WebView view, int errorCode,
			String description, String failingUrl) {
		super.onReceivedError(view, errorCode, description, failingUrl);
	}

	public void onLoadResource(WebView view, String url) {
		super.onLoadResource(view, url);
	}

	@Override
	public void setHFCache(HFCache hfCache) {
		this.cache = hfCache;
	}

	@Override
	public HFCache getHFCache() {
		return this.cache;
	}

	@SuppressLint("NewApi")
	@Override
	public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
		HFLogger.d(TAG, "拦截到 uri：" + url);
		if (cache == null) {
			return super.shouldInterceptRequest(view, url);
		}
		// The cache's response is returned unchanged; a null response lets the WebView load the
		// request itself.
		return cache.shouldInterceptRequest(view, url);
	}
}
