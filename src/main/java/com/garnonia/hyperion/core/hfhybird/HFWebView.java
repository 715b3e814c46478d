/*
 * Web view that runs native-to-JavaScript callbacks. Every constructor configures settings,
 * installs an HFWebChromeClient, prepares the injected native functions and registers the view on
 * the default event bus. onEventMainThread turns each HFHybridEvent into a javascript: URL and
 * loads it, skipping events whose callback parameter names another view's id. That id is the
 * view's hashCode, which toString also returns. destroy unregisters from the bus before tearing
 * the view down.
 */
package com.garnonia.hyperion.core.hfhybird;

import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.webkit.WebSettings;
import android.webkit.WebViewClient;

import com.garnonia.hyperion.core.hfcache.HFCacheWebView;
import com.garnonia.hyperion.core.hfeventbus.event.EventBus;
import com.garnonia.hyperion.core.hflog.HFLogger;

public class HFWebView extends HFCacheWebView {

    private WebSettings settings;
    private HFWebChromeClient chromeClient;

    public HFWebView(Context context) {
        super(context);
        initWebSettings(context);
    }

    public HFWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initWebSettings(context);
    }

    public HFWebView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initWebSettings(context);
    }

    public HFWebView(Context context, AttributeSet attrs, int defStyle, boolean privateBrowsing) {
        super(context, attrs, defStyle, privateBrowsing);
        initWebSettings(context);
    }

    /**
     * 设置webview userAgent
     * @param userAgent 追加到默认userAgent后的内容
     */
    public void setHFWebViewUserAgent(String userAgent) {
        // Appends to the current user agent on every call, so calling twice appends the text
        // twice.
        settings.setUserAgentString(getSettings().getUserAgentString() + userAgent);
    }

    /**
     * 设置webview webviewClient
     * @param webViewClient 要设置的WebViewClient
     */
    public void setHFWebViewClient(WebViewClient webViewClient) {
        setWebViewClient(webViewClient);
    }

    /**
     * 注册接受事件，eventbus处理方法
     * @param message HFHybridEvent 封装native调用js的信息
     */
    public void onEventMainThread(HFHybridEvent message) {
        if (message != null) {
            // A view id on the callback parameter must equal this view's hashCode as a string. A
            // null parameter or null id lets every registered HFWebView run the event.
            if (message.getJsParam() != null && message.getJsParam().getmWebview() != null && !message.getJsParam().getmWebview().equals(this.hashCode() + "")) {
                HFLogger.d("HFWebView", "not samewebview:" + this);
            } else {
                String jsFun = null;
                // The named form wins whenever a callback name is set. For example, name done,
                // status 1 and param {} give javascript:Hyperion._callback('done',1,{}). The
                // status and param go in unquoted, so they must already be JavaScript literals.
                if (message.getJsCallbackFun() != null) {
                    String jsCallbackFun = message.getJsCallbackFun();
                    String jsCallbackParam = message.getJsCallbackParam();
                    jsFun = "javascript:Hyperion._callback('" + jsCallbackFun + "'," + message.getStatusString() + "," + jsCallbackParam + ")";
                } else {
                    int status = message.getStatus();
                    HFJsCallbackParam param = message.getJsParam();
                    if (status == HFHybridStatus.STATUS_SUCCESS && param != null) {
                        // The return JSON follows the callback name directly. For example, ok and
                        // (1) give javascript:ok(1).
                        jsFun = "javascript:" + param.getSuccessCallback() + message.getReturnJson();
                    } else if (status == HFHybridStatus.STATUS_FAILED && param != null) {
                        jsFun = "javascript:" + param.getFailCallback() + message.getReturnJson();
                    } else if (status == HFHybridStatus.STATUS_EXEC_COM) {
                        // The return JSON is loaded as the whole URL here, with no javascript:
                        // prefix added.
                        jsFun = message.getReturnJson();
                    }
                }
                HFLogger.i("HFWebView", jsFun);
                // jsFun is still null when no status matched or the parameter was null, and that
                // null is logged and passed on as is.
                loadUrl(jsFun);
            }
        } else {
            HFLogger.i("HFWebView", "call back js error!");
        }
    }

    @Override
    public void destroy() {
        // Unregistering first stops further events reaching a view that is being destroyed.
        EventBus.getDefault().unregister(this);
        super.destroy();
    }

    @Override
    public String toString() {
        // Same id string that onEventMainThread compares and that the chrome client passes to
        // native calls.
        return this.hashCode() + "";
    }

    private void initWebSettings(Context context) {
        settings = getSettings();
        // for javascript
        settings.setJavaScriptEnabled(true);

        // for cache and dom storage
        settings.setCacheMode(WebSettings.LOAD_NO_CACHE);
        settings.setAppCacheEnabled(false);
        settings.setDomStorageEnabled(true);

        // disable plugin
        settings.setPluginState(WebSettings.PluginState.OFF);

        // disable file access
        settings.setAllowFileAccess(false);

        if(chromeClient == null){
            chromeClient = new HFWebChromeClient(context);
        }

        setWebChromeClient(chromeClient);

        HFNativeFunManager.initInjectedNatvieFunToJS();

        fixLoopHole();

        // Done from every constructor and undone only in destroy.
        EventBus.getDefault().register(this);

        // removeJavascriptInterface API 11以上才有
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            // removeJavascriptInterface exists only from API 11, hence the version check.
            removeJavascriptInterface("accessibility");
            removeJavascriptInterface("accessibilityTraversal");
            removeJavascriptInterface("searchBoxJavaBridge_");
        }
    }

    public void setHFWebCharomClient(HFWebChromeClientInterface webChromeClientInterface){
        if(chromeClient == null){
            chromeClient = new HFWebChromeClient(getContext());
        }
        // Replaces any earlier listener on this view's chrome client.
        chromeClient.setListener(webChromeClientInterface);
    }
}
