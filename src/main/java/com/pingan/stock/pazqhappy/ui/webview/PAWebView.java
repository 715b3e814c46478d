/*
 * WebView subclass whose three constructors pass their arguments straight to WebView, so it can be
 * built from code or from a layout with attributes and a style.
 */
package com.pingan.stock.pazqhappy.ui.webview;

import android.content.Context;
import android.util.AttributeSet;
import android.webkit.WebView;

public class PAWebView extends WebView {
    public PAWebView(Context context) {
        super(context);
    }

    public PAWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public PAWebView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }
}
