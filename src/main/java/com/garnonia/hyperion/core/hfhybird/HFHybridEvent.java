/*
 * Message posted on the event bus to run JavaScript in a web view, in one of two forms. The first
 * two constructors build a named callback with an optional status string and parameter. The third
 * builds a success/failure callback pair with a numeric status and return JSON. Fields a
 * constructor doesn't set stay null or 0, and HFWebView tells the forms apart by whether
 * getJsCallbackFun is null.
 */
package com.garnonia.hyperion.core.hfhybird;

/**
 * 与H5交互事件类，调用JS方法用
 */
public class HFHybridEvent {
    private String jsCallbackFun = null;
    private String jsCallbackParam = null;
    private String statusString = null;
    /**
     * Can also carry a target web view id, which lets other views skip the event.
     */
    private HFJsCallbackParam jsParam;
    /**
     * Compared against the HFHybridStatus codes. It is 0 when either string constructor is used.
     */
    private int status;
    private String returnJson;

    public HFHybridEvent(String jsCallbackFun,String jsCallbackParam) {
        this.jsCallbackFun = jsCallbackFun;
        this.jsCallbackParam = jsCallbackParam;
    }

    public HFHybridEvent(String jsCallbackFun,String statusString,String jsCallbackParam) {
        this.jsCallbackFun = jsCallbackFun;
        this.statusString = statusString;
        this.jsCallbackParam = jsCallbackParam;
    }

    public HFHybridEvent(HFJsCallbackParam jsParam, int status, String returnJson) {
        this.jsParam = jsParam;
        this.status = status;
        this.returnJson = returnJson;
    }

    public String getJsCallbackFun(){
        return jsCallbackFun;
    }

    public String getStatusString(){
        return statusString;
    }

    public String getJsCallbackParam(){
        return jsCallbackParam;
    }

    public HFJsCallbackParam getJsParam(){
        return jsParam;
    }

    public int getStatus(){
        return status;
    }

    public String getReturnJson(){
        return returnJson;
    }
}
