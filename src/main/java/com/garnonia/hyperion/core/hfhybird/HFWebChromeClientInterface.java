package com.garnonia.hyperion.core.hfhybird;

import android.webkit.WebView;

/**
 * Optional listener. HFWebChromeClient forwards every title and progress update to it.
 */
public interface HFWebChromeClientInterface {
     /**
      * 得到网页标题时回馈
      * @param title 网页标题
      */
    void receiveTitle(String title);

    /**
     * 当前进度回馈
     * @param view 要加载的webview
     * @param newProgress 当前进度
     */
    void onProgressChanged(WebView view, int newProgress);
}
