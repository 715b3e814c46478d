package com.pingan.stock.pazqhappy;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import com.pingan.stock.pazqhappy.ui.webview.HappyWebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Starts the app in Robolectric as Android does: the launcher activity from the manifest, then
 * each activity it starts in turn; prints the screen it reaches and the URL the WebView loads.
 * Run with: mvn -B -q test -Dtest=AppStart
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

    @SuppressWarnings("unchecked")
    @Test
    public void start() throws Exception {
        // The launcher activity declared in the app's manifest, or null when none is declared.
        Intent intent = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        Activity activity = null;
        // Follows each started activity in turn and stops when the newest one starts nothing.
        while (intent != null) {
            System.out.println("start: " + intent.getComponent().getClassName());
            // The started class must be on the test classpath and extend Activity.
            Class<? extends Activity> c = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
            activity = Robolectric.buildActivity(c, intent).setup().get();
            intent = shadowOf(activity).getNextStartedActivity();
        }
        // With no launch intent the loop never runs, so activity is still null here.
        System.out.println("screen: " + activity.getClass().getSimpleName());
        if (activity instanceof HappyWebView) {
            HappyWebView web = (HappyWebView) activity;
            System.out.println("title bar: " + (web.getTitleView().getVisibility() == View.VISIBLE ? "shown" : "hidden"));
            System.out.println("webview url: " + shadowOf(web.getWebView()).getLastLoadedUrl());
        }
    }
}
