package com.pingan.stock.pazqhappy.ui.webview;

import android.webkit.WebChromeClient;

/**
 * webui 展现层自定义类
 */
public class HappyWebChromeClient extends WebChromeClient {
}
