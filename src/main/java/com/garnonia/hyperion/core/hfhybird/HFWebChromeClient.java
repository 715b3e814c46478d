/*
 * Chrome client that links page JavaScript with native code. It injects the native function
 * scripts into HFCacheWebView pages during loading, answers JavaScript prompt() calls by running
 * them through HFNativeFunManager, and asks the user before granting geolocation. Progress and
 * title changes are forwarded to an optional listener. The two injection flags track a single load
 * at a time.
 */
package com.garnonia.hyperion.core.hfhybird;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.webkit.GeolocationPermissions;
import android.webkit.JsPromptResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import com.garnonia.hyperion.core.hfcache.HFCacheWebView;
import com.garnonia.hyperion.core.hflog.HFLogger;

import java.net.MalformedURLException;
import java.net.URL;

public class HFWebChromeClient extends WebChromeClient {
    private boolean initialInjected = false;
    private boolean finalInjected = false;
    private HFWebChromeClientInterface listener;
    private final Context context;

    public HFWebChromeClient(Context context) {
        this.context = context;
    }

    @Override
    public void onProgressChanged(WebView view, int newProgress) {
        if (view instanceof HFCacheWebView) {
            HFCacheWebView cacheWebView = (HFCacheWebView) view;
            // Progress at or below 25 is treated as a new load and clears both flags. For example,
            // readings 10, 40, 95, 100 inject at 40, the first value above 25, and again at 95;
            // 100 injects nothing.
            if (newProgress <= 25) {
                initialInjected = false;
                finalInjected = false;
            }
            else if (!initialInjected) {
                cacheWebView.superLoadUrl(HFNativeFunManager.getInjectedJSString());
                cacheWebView.superLoadUrl(HFNativeFunManager.getCommonInjectedJS());
                initialInjected = true;
                finalInjected = false;
            } else if (newProgress >= 90 && !finalInjected) {
                cacheWebView.superLoadUrl(HFNativeFunManager.getInjectedJSString());
                cacheWebView.superLoadUrl(HFNativeFunManager.getCommonInjectedJS());
                finalInjected = true;
            }
        }
        if (listener != null) {
            listener.onProgressChanged(view, newProgress);
        }
        super.onProgressChanged(view, newProgress);
    }

    @Override
    public boolean onJsPrompt(WebView view, String url, String message, String defaultValue, JsPromptResult result) {
        HFLogger.d("HFWebChromeClient", "onJsPrompt : " + message);
        // The prompt message is passed as the call, together with the page host and this view's
        // hashCode as a string. HFWebView compares that same id in onEventMainThread. Whatever
        // doNativeCall returns becomes prompt()'s return value in the page.
        result.confirm(HFNativeFunManager.doNativeCall(message, extractHost(url), view.hashCode() + ""));

        // Returning true tells WebView the prompt was handled, so no default dialog appears.
        return true;
    }

    // 由用户决定是否允许该来源获取位置，选择不保留
    @Override
    public void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback callback) {
        DialogInterface.OnClickListener answer = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Only the positive button grants access, and the false argument keeps the choice
                // from being remembered.
                callback.invoke(origin, which == DialogInterface.BUTTON_POSITIVE, false);
            }
        };
        // Not cancelable, so back can't close the dialog without a choice.
        new AlertDialog.Builder(context).setMessage(origin + " 请求获取您的位置")
                .setPositiveButton("允许", answer).setNegativeButton("拒绝", answer)
                .setCancelable(false).show();
        super.onGeolocationPermissionsShowPrompt(origin, callback);
    }

    @Override
    public void onReceivedIcon(WebView view, Bitmap icon) {
        super.onReceivedIcon(view, icon);
    }

    // 取URL中的域名
    private String extractHost(String url) {
        String host = null;
        if (!TextUtils.isEmpty(url)) {
            try {
                URL hostUrl = new URL(url);
                host = hostUrl.getHost();
            } catch (MalformedURLException e) {
            }
        }
        return host;
    }

    public void setListener(HFWebChromeClientInterface listener) {
        this.listener = listener;
    }

    @Override
    public void onReceivedTitle(WebView view, String title) {
        // The title only reaches the listener, and nothing is done when none is set.
        if (listener != null) {
            listener.receiveTitle(title);
        }
    }

}
