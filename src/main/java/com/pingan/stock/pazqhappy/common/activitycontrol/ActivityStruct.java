/*
 * Pairs an id and a name with an Activity class; only the class can be read back, through
 * getClassName.
 */
package com.pingan.stock.pazqhappy.common.activitycontrol;

import android.app.Activity;

public class ActivityStruct {
    private String id;
    private String name;
    private Class<? extends Activity> className;

    public ActivityStruct(String id, String name, Class<? extends Activity> className) {
        this.id = id;
        this.name = name;
        this.className = className;
    }

    public Class<? extends Activity> getClassName() {
        return className;
    }
}
