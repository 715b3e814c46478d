package com.garnonia.hyperion.core.hfhybird;

import com.garnonia.hyperion.core.hfeventbus.event.EventBus;

/**
 * Static entry points. JS callbacks are sent as HFHybridEvent posts on the default EventBus, not
 * as direct WebView calls.
 */
public class HFHybrid {

    /**
     * 注册native函数，供js调用
     * @param cls native函数类
     */
    public static void initNativeFun(Class cls){
        HFNativeFunManager.initNativeFun(cls);
    }

    /**
     * 原生js调用接口
     * @param jsCallbackFun  callback function name
     * @param jsCallbackParam  callback function param,option
     */
    public static void callJsFunction(String jsCallbackFun,String jsCallbackParam) {
        // This event carries no jsParam, so every registered HFWebView runs the callback.
        HFHybridEvent message = new HFHybridEvent(jsCallbackFun, jsCallbackParam);
        EventBus.getDefault().post(message);
    }

    /**
     * 通用js回调接口
     * @param jsCallbackFun  callback function name
     * @param statusString  callback status
     * @param jsCallbackParam callback param,option
     */
    public static void callJsComFunction(String jsCallbackFun,String statusString,String jsCallbackParam ) {
        HFHybridEvent message = new HFHybridEvent(jsCallbackFun,statusString, jsCallbackParam);
        EventBus.getDefault().post(message);
    }
}
