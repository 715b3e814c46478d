/*
 * Exposes the public static methods of registered classes to a page's JavaScript and runs the
 * calls that come back. initNativeFun records a class and rebuilds injectedJS, whose stubs call
 * Hyperion._prompt, so the script from getCommonInjectedJS must run in the page first.
 * doNativeCall looks the class up in the same map, invokes the first static method of the asked
 * name whose parameters convert accepts, and wraps its return value or any failure as a JSON
 * answer. The map and the script are guarded by the class lock.
 */
package com.garnonia.hyperion.core.hfhybird;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.ParserConfig;
import com.alibaba.fastjson.util.TypeUtils;
import com.garnonia.hyperion.core.hflog.HFLogger;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The native functions a page may call. The public static methods of each registered class
 * become JS functions window.&lt;Class&gt;.&lt;method&gt;(args...) that send
 * {"class", "method", "args"} through prompt; a function argument is passed by the
 * name of a global that holds it, and an HFJsCallbackParam parameter takes two such names, the
 * success and the fail callback. The common module, window.Hyperion, offers
 * Hyperion.call(class, method, args...) and Hyperion._callback(name, status, param), which calls
 * the named function with status and param. The answer to a call is {"code":0,"result":...}, or
 * {"code":-1,"error":...}.
 */
public class HFNativeFunManager {

    private static final String TAG = "HFNativeFunManager";

    /**
     * Keyed by simple name, so registering a second class with the same simple name replaces the
     * first while keeping the first's position in the order.
     */
    private static final Map<String, Class<?>> classes = new LinkedHashMap<String, Class<?>>();
    /**
     * Before any registration this is the bare prefix with no script.
     */
    private static String injectedJS = "javascript:";

    public static synchronized void initNativeFun(Class cls) {
        classes.put(cls.getSimpleName(), cls);
        initInjectedNatvieFunToJS();
    }

    public static synchronized void initInjectedNatvieFunToJS() {
        StringBuilder js = new StringBuilder("javascript:(function(){");
        for (Map.Entry<String, Class<?>> entry : classes.entrySet()) {
            js.append("window.").append(entry.getKey()).append("={");
            String separator = "";
            for (Method method : entry.getValue().getMethods()) {
                if (Modifier.isStatic(method.getModifiers())) {
                    // Overloads each add a property with the same name and the later one wins in
                    // the object literal; every stub sends only the name, and doNativeCall chooses
                    // the overload by its arguments.
                    js.append(separator).append(method.getName()).append(":function(){return Hyperion._prompt('")
                            .append(entry.getKey()).append("','").append(method.getName())
                            .append("',Array.prototype.slice.call(arguments));}");
                    separator = ",";
                }
            }
            js.append("};");
        }
        injectedJS = js.append("})()").toString();
    }

    public static synchronized String getInjectedJSString() {
        return injectedJS;
    }

    public static String getCommonInjectedJS() {
        // The window.Hyperion check keeps a second injection from resetting the callback counter.
        // _prompt stores each function argument as a global HyperionCb1, HyperionCb2 and so on,
        // sends that name instead, and turns a nonzero code into a thrown Error.
        return "javascript:(function(){if(window.Hyperion)return;window.Hyperion={_n:0,"
                + "call:function(c,m){return Hyperion._prompt(c,m,Array.prototype.slice.call(arguments,2));},"
                + "_prompt:function(c,m,a){var args=[];for(var i=0;i<a.length;i++){"
                + "if(typeof a[i]=='function'){var n='HyperionCb'+(++Hyperion._n);window[n]=a[i];args.push(n);}"
                + "else{args.push(a[i]);}}"
                + "var r=JSON.parse(prompt(JSON.stringify({'class':c,method:m,args:args})));"
                + "if(r.code!=0){throw new Error(r.error);}return r.result;},"
                + "_callback:function(name,status,param){if(typeof window[name]=='function'){window[name](status,param);}}};})()";
    }

    /**
     * Runs the call a page sent through prompt and answers with its result, or with an error.
     */
    public static String doNativeCall(String message, String host, String webViewId) {
        try {
            JSONObject call = JSON.parseObject(message);
            Class<?> cls;
            synchronized (HFNativeFunManager.class) {
                cls = classes.get(call.getString("class"));
            }
            if (cls == null) {
                return error("unknown class " + call.getString("class"));
            }
            JSONArray args = call.getJSONArray("args");
            if (args == null) {
                args = new JSONArray();
            }
            // getMethods has no set order, so if two overloads both accept the arguments, which
            // one runs is not fixed.
            for (Method method : cls.getMethods()) {
                if (!Modifier.isStatic(method.getModifiers()) || !method.getName().equals(call.getString("method"))) {
                    continue;
                }
                Object[] values = convert(method.getParameterTypes(), args, webViewId);
                if (values != null) {
                    HFLogger.d(TAG, "call " + cls.getSimpleName() + "." + method.getName() + " from " + host);
                    JSONObject answer = new JSONObject();
                    answer.put("code", 0);
                    answer.put("result", method.invoke(null, values));
                    return answer.toJSONString();
                }
            }
            return error("no method " + call.getString("method") + " for these arguments");
        } catch (InvocationTargetException e) {
            // A failure inside the called method is reported by its cause; anything else, such as
            // unparsable JSON, by the exception itself.
            return error(String.valueOf(e.getCause()));
        } catch (Exception e) {
            return error(String.valueOf(e));
        }
    }

    /** The arguments as the parameter types take them, or null when they do not fit. */
    private static Object[] convert(Class<?>[] types, JSONArray args, String webViewId) {
        Object[] values = new Object[types.length];
        int next = 0;
        try {
            for (int i = 0; i < types.length; i++) {
                if (types[i] == HFJsCallbackParam.class) {
                    // A callback parameter consumes two arguments, the success and then the fail
                    // callback name.
                    if (next + 2 > args.size()) {
                        return null;
                    }
                    HFJsCallbackParam param = new HFJsCallbackParam(args.getString(next), args.getString(next + 1));
                    param.setmWebview(webViewId);
                    values[i] = param;
                    next += 2;
                } else {
                    if (next >= args.size()) {
                        return null;
                    }
                    // A value TypeUtils cannot convert throws, and the catch below turns that into
                    // a mismatch so the next overload is tried; null for a primitive parameter is
                    // a mismatch too.
                    values[i] = TypeUtils.cast(args.get(next++), types[i], ParserConfig.getGlobalInstance());
                    if (values[i] == null && types[i].isPrimitive()) {
                        return null;
                    }
                }
            }
        } catch (RuntimeException e) {
            return null;
        }
        // Leftover arguments also mean a mismatch. For (String, HFJsCallbackParam) and
        // ["a","HyperionCb1","HyperionCb2"], "a" is taken, then both names, next ends at 3 and
        // equals the size; a fourth argument would give null.
        return next == args.size() ? values : null;
    }

    private static String error(String text) {
        HFLogger.e(TAG, text);
        JSONObject answer = new JSONObject();
        answer.put("code", -1);
        answer.put("error", text);
        return answer.toJSONString();
    }
}
