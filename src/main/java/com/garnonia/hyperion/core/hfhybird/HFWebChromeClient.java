package com.garnonia.hyperion.core.hfhybird;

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

    @Override
    public void onProgressChanged(WebView view, int newProgress) {
        if (view instanceof HFCacheWebView) {
            HFCacheWebView _view = (HFCacheWebView) view;
            if (newProgress <= 25) {
                initialInjected = false;
                finalInjected = false;
            }
            else if (!initialInjected) {
                _view.superLoadUrl(HFNativeFunManager.getInjectedJSString());
                _view.superLoadUrl(HFNativeFunManager.getCommonInjectedJS());
                initialInjected = true;
                finalInjected = false;
            } else if (newProgress >= 90 && !finalInjected) {
                _view.superLoadUrl(HFNativeFunManager.getInjectedJSString());
                _view.superLoadUrl(HFNativeFunManager.getCommonInjectedJS());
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
        result.confirm(HFNativeFunManager.doNativeCall(message, extractHost(url), view.hashCode() + ""));

        return true;
    }

    @Override
    public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {
        callback.invoke(origin, true, false);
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
                URL host_url = new URL(url);
                host = host_url.getHost();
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
        if (listener != null) {
            listener.receiveTitle(title);
        }
    }

}
