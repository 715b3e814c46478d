/*
 * Launch screen that opens the home page URL from resources in the web view activity and then
 * finishes itself.
 */
package com.pingan.stock.pazqhappy;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.pingan.stock.pazqhappy.common.activitycontrol.ActivityForward;
import com.pingan.stock.pazqhappy.common.activitycontrol.ActivityId;

/**
 * 启动页：打开首页 webview
 */
public class MainActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = new Intent();
        intent.putExtra("url", getString(R.string.home_url));
        ActivityForward.forward(this, ActivityId.PAPPYWEBVIEW, intent);
        // Finishing here keeps this empty screen out of the back stack.
        finish();
    }
}
