/*
 * Holds one lazily built table from activity id to ActivityStruct, filled once in the constructor.
 * ActivityForward uses it to turn ids into activity classes, and any id not registered in init
 * resolves to null.
 */
package com.pingan.stock.pazqhappy.common.activitycontrol;

import android.app.Activity;

import com.pingan.stock.pazqhappy.MainActivity;
import com.pingan.stock.pazqhappy.ui.webview.HappyWebView;

import java.util.HashMap;
import java.util.Map;

public class ActivityMapping {
    private Map<String, ActivityStruct> activityMap = new HashMap<String, ActivityStruct>();

    /**
     * volatile makes the double-checked creation in getInstance publish a fully built instance to
     * other threads.
     */
    private volatile static ActivityMapping instance;

    public static ActivityMapping getInstance() {
        if (instance == null) {
            synchronized (ActivityMapping.class) {
                if (instance == null) {
                    instance = new ActivityMapping();

                }
            }
        }
        return instance;
    }

    private ActivityMapping() {
        init();

    }


    /**
     * Only two ids are registered, so every other ActivityId constant resolves to null.
     */
    private void init() {

        activityMap.put(ActivityId.MAINWEBVIEW, new ActivityStruct(
                ActivityId.MAINWEBVIEW, "webview", MainActivity.class));
        
        activityMap.put(ActivityId.PAPPYWEBVIEW, new ActivityStruct(
                ActivityId.PAPPYWEBVIEW, "开心证券", HappyWebView.class));

    }

    /**
     * A null id returns null before the map lookup.
     */
    public ActivityStruct getActivityStruct(String activity_id) {
        if(activity_id==null){
            return null;
        }
        return activityMap.get(activity_id);
    }

    /**
     * Returns the activity class of the registered struct, or null when the id is unknown.
     */
    public Class<? extends Activity> getActivity(String activity_id) {
        ActivityStruct as = getActivityStruct(activity_id);
        if (as != null) {
            return as.getClassName();
        }
        return null;
    }

}
