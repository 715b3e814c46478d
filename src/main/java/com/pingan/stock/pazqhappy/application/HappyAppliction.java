/*
 * Keeps the running Application in a static field from onCreate so code without a Context can
 * reach it; getContext throws NullPointerException if called before that.
 */
package com.pingan.stock.pazqhappy.application;

import android.app.Application;
import android.content.Context;

public class HappyAppliction extends Application {

    private static HappyAppliction instance;

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
    }

    public static HappyAppliction getInstance() {
        return instance;
    }

    public static Context getContext() {
        return instance.getApplicationContext();
    }
}
