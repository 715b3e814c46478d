/*
 * Hosts a WebView in an activity and loads the page named by the launching Intent. onCreate
 * inflates the layout, then calls initViews, initData and handlerIntent in that order, because the
 * later two use the WebView that initViews looks up. initData sets up the web settings and
 * attaches HappyWebViewClient for page-to-native calls and an inner chrome client for file picks.
 * A file pick started by the page keeps its callback in a field until onActivityResult answers it,
 * and the back key walks the web history before the activity handles it.
 */
package com.pingan.stock.pazqhappy.ui.webview;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.pingan.stock.pazqhappy.R;
import com.pingan.stock.pazqhappy.common.base.PABaseActivity;
import com.pingan.stock.pazqhappy.ui.view.PATitleView;

@SuppressLint("SetJavaScriptEnabled")
public class HappyWebView extends PABaseActivity {

    public static String TAG = HappyWebView.class.getSimpleName();

    private WebView happyWebView;
    public PATitleView titleView;
    private Intent intent;
    private String url;

    private WebSettings webSettings;

    private ValueCallback<Uri> mUploadMessage = null;
    private ValueCallback<Uri[]> mUploadMessages = null;
    public static final int FILECHOOSER_RESULTCODE = 291;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        try {
            // Loads the AsyncTask class before the base onCreate runs; if it cannot be found, the
            // error is ignored and startup goes on.
            Class.forName("android.os.AsyncTask");
        } catch (ClassNotFoundException e) {
        }
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_happy_webview);
        initViews();
        initData();
        handlerIntent();
    }

    @Override
    public void setTitleView(PATitleView titleView) {
        // The title bar is shown unless the Intent sets show_web_view_title to false; a missing
        // extra counts as true.
        Intent intent = getIntent();
        boolean show = intent.getBooleanExtra("show_web_view_title", true);
        titleView.show(show);
    }

    public void initViews() {
        happyWebView = findViewById(R.id.happy_webview);
    }

    public void initData() {
        titleView = getTitleView();
        webSettings = happyWebView.getSettings();
        String useragent = happyWebView.getSettings().getUserAgentString();
        // Keeps the default user agent and appends the app markers, so the user agent this WebView
        // reports holds both.
        webSettings.setUserAgentString(useragent + " Android PAZQHAPPY/0.0.1/ scheme/pazqhappy ");
        webSettings.setJavaScriptEnabled(true);
        webSettings.setDomStorageEnabled(true);
        // 不显示缩放工具
        webSettings.setBuiltInZoomControls(false);
        webSettings.setDomStorageEnabled(true);
        //设置缓存
        webSettings.setAppCacheMaxSize(8 * 1024 * 1024); // 8MB
        // The app cache lives in the app's cache directory, capped at the 8MB set above.
        String appCachePath = getApplicationContext().getCacheDir().getAbsolutePath();
        webSettings.setAppCachePath(appCachePath);
        webSettings.setAllowFileAccess(true);
        webSettings.setAppCacheEnabled(true);
        webSettings.setSavePassword(false);
        happyWebView.setWebChromeClient(new WebChromeClient());
        // 移除不需要的接口
        happyWebView.removeJavascriptInterface("searchBoxJavaBridge_");
        happyWebView.removeJavascriptInterface("accessibility");
        happyWebView.removeJavascriptInterface("accessibilityTraversal");
        // 定义webview 客户端
        HappyWebViewClient happyWebViewClient = new HappyWebViewClient(happyWebView, this);
        happyWebView.setWebViewClient(happyWebViewClient);
        happyWebView.setVerticalScrollBarEnabled(false);
        // This client is set last, so it is the one the WebView keeps.
        happyWebView.setWebChromeClient(new myWebChromeClient());

    }

    class myWebChromeClient extends HappyWebChromeClient {
        @Override
        public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback, FileChooserParams fileChooserParams) {
            mUploadMessages = filePathCallback;
            Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
            intent.addCategory(Intent.CATEGORY_OPENABLE);
            intent.setType("image/*");
            startActivityForResult(
                    Intent.createChooser(intent, "\u9009\u62e9\u56fe\u7247"),
                    FILECHOOSER_RESULTCODE);
            return true;
        }
    }

    private void handlerIntent() {
        intent = getIntent();
        // An empty or absent url extra leaves the url field as it was before the load.
        String intentUrl = intent.getStringExtra("url");
        if (!TextUtils.isEmpty(intentUrl)) {
            Log.i(TAG, intentUrl);
            url = intentUrl;
        }
        happyWebView.loadUrl(url);
    }

    public WebView getWebView() {
        return happyWebView;
    }

    // 处理返回键，网页可后退时先后退
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean flag = false;
        // Back with web history goes back one page and consumes the key; any other key, or back
        // with no history, goes to the base activity.
        if (keyCode == KeyEvent.KEYCODE_BACK && happyWebView.canGoBack()) {
            happyWebView.goBack();
            flag = true;
        } else {
            flag = super.onKeyDown(keyCode, event);
        }
        return flag;
    }
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        if (requestCode == FILECHOOSER_RESULTCODE) {
            // A cancel, a non-OK result or a null Intent gives a null Uri. Each pending callback
            // is answered once and then cleared; the array callback gets one element, so picking a
            // single image yields Uri[]{uri} and cancelling yields null.
            Uri result = intent == null || resultCode != RESULT_OK ? null : intent.getData();
            if (null != mUploadMessage) {
                mUploadMessage.onReceiveValue(result);
                mUploadMessage = null;
            }
            if (null != mUploadMessages) {
                mUploadMessages.onReceiveValue(result == null ? null : new Uri[]{result});
                mUploadMessages = null;
            }
        }
    }
}
