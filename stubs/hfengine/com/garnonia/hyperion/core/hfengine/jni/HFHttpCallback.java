/*
 * Stand-in for the native engine's HTTP entry points (the engine is a host program, not part of
 * this project): it logs what arrives under the tag "HFHttpCallback".
 */
package com.garnonia.hyperion.core.hfengine.jni;

import android.util.Log;

public class HFHttpCallback {

    public static final String TAG = "HFHttpCallback";

    public static void onSuccessCallback(int status, String content, int handle) {
        Log.i(TAG, "success handle=" + handle + " status=" + status + " content=" + content);
    }

    public static void onFailCallback(int status, String content, Throwable e, int handle) {
        Log.i(TAG, "fail handle=" + handle + " status=" + status + " content=" + content);
    }
}
