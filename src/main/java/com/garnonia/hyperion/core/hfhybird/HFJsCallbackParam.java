/*
 * Holds the success and failure JavaScript callbacks for one native call. It also holds an
 * optional web view id that HFWebView compares with its own hashCode to decide whether the event
 * is its own.
 */
package com.garnonia.hyperion.core.hfhybird;

public class HFJsCallbackParam {

    private String successCallback = null;
    private String failCallback = null;
    /**
     * Null unless set, and a null id lets any HFWebView handle the event.
     */
    private String webview = null;

    public HFJsCallbackParam(String successCallback, String failCallback){
        this.successCallback = successCallback;
        this.failCallback = failCallback;
    }

    public String getmWebview() {
        return webview;
    }

    public void setmWebview(String mWebview) {
        this.webview = mWebview;
    }

    public String getSuccessCallback(){
        return successCallback;
    }

    public String getFailCallback(){
        return failCallback;
    }
}
