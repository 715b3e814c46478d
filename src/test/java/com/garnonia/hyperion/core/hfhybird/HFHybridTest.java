/*
 * Tests the bridge between an HFWebView page and static Java methods. A page calls in through a JS
 * prompt whose message is JSON with class, method and args, and gets back a JSON answer with code
 * and result. Methods that answer later post an HFHybridEvent, and the result comes back as a
 * javascript: URL loaded into the calling view. The chrome client also injects bridge scripts as
 * the page loads, passes on title and progress, and asks the user before sharing location. Each
 * test registers MyFuns first because the registry is static.
 */
package com.garnonia.hyperion.core.hfhybird;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Looper;
import android.webkit.GeolocationPermissions;
import android.webkit.JsPromptResult;
import android.webkit.WebView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.garnonia.hyperion.core.hfeventbus.event.EventBus;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.List;

/** An app's HFWebView calling native functions and receiving their results. */
@RunWith(RobolectricTestRunner.class)
public class HFHybridTest {

    private final Context context = RuntimeEnvironment.getApplication();

    /** The app's native functions. */
    public static class MyFuns {
        /**
         * A public static method of a registered class, callable from JS by class and method name.
         */
        public static int add(int a, int b) {
            return a + b;
        }

        /** Answers later, through the event bus, to the success or the fail callback. */
        public static void login(String user, HFJsCallbackParam callback) {
            // Only "bob" succeeds, so the same call can exercise both the success and the fail
            // callback.
            boolean ok = "bob".equals(user);
            // The payload is wrapped in parentheses because it is appended to a callback name to
            // form a call, e.g. HyperionCb1({"user":"bob"}).
            EventBus.getDefault().post(new HFHybridEvent(callback,
                    ok ? HFHybridStatus.STATUS_SUCCESS : HFHybridStatus.STATUS_FAILED, "({\"user\":\"" + user + "\"})"));
        }
    }

    /** An HFWebView that records each URL it loads. */
    static class RecordingView extends HFWebView {
        final List<String> loaded = new ArrayList<>();

        RecordingView(Context context) {
            super(context);
        }

        @Override
        public void superLoadUrl(String url) {
            // Overriding superLoadUrl catches each script the view loads on its own, as well as
            // ordinary loads.
            loaded.add(url);
            super.superLoadUrl(url);
        }
    }

    /** The page's prompt, as the WebView hands it to the chrome client. */
    private static String prompt(WebView view, String message) {
        // A one-element array lets the anonymous result pass the confirmed value back out.
        final String[] answer = new String[1];
        // confirm is overridden to capture the answer that would otherwise go back to a page.
        JsPromptResult result = new JsPromptResult(null) {
            @Override
            public void confirm(String value) {
                answer[0] = value;
            }
        };
        // Calls the chrome client the way the WebView does when a page runs prompt(message).
        shadowOf(view).getWebChromeClient().onJsPrompt(view, "http://example.test/p.html", message, "", result);
        return answer[0];
    }

    @Test
    public void registeredFunctionsAreInjectedWhilePageLoads() {
        HFHybrid.initNativeFun(MyFuns.class);
        RecordingView view = new RecordingView(context);
        shadowOf(view).getWebChromeClient().onProgressChanged(view, 10);
        shadowOf(view).getWebChromeClient().onProgressChanged(view, 50);
        // At 10 and 50 percent, two scripts are loaded: one defines window.MyFuns with one
        // function per method, the other defines window.Hyperion.
        assertEquals(2, view.loaded.size());
        assertTrue(view.loaded.get(0), view.loaded.get(0).contains("window.MyFuns={")
                && view.loaded.get(0).contains("add:function") && view.loaded.get(0).contains("login:function"));
        assertTrue(view.loaded.get(1).contains("window.Hyperion={"));
        shadowOf(view).getWebChromeClient().onProgressChanged(view, 95);
        // At 95 percent two more loads follow, for four in all.
        assertEquals(4, view.loaded.size());
        view.destroy();
    }

    @Test
    public void promptRunsNativeMethodOrAnswersError() {
        HFHybrid.initNativeFun(MyFuns.class);
        HFWebView view = new HFWebView(context);
        JSONObject answer = JSON.parseObject(prompt(view, "{\"class\":\"MyFuns\",\"method\":\"add\",\"args\":[2,3]}"));
        assertEquals(0, answer.getIntValue("code"));
        // add with args [2,3] returns code 0 and result 5.
        assertEquals(5, answer.getIntValue("result"));
        // Unknown class, unknown method, a wrong argument type, too few arguments and non-JSON
        // input must each give code -1 instead of throwing.
        for (String bad : new String[]{"{\"class\":\"Nope\",\"method\":\"add\",\"args\":[]}",
                "{\"class\":\"MyFuns\",\"method\":\"nope\",\"args\":[]}",
                "{\"class\":\"MyFuns\",\"method\":\"add\",\"args\":[\"x\",1]}",
                "{\"class\":\"MyFuns\",\"method\":\"add\",\"args\":[1]}", "not json"}) {
            assertEquals(bad, -1, JSON.parseObject(prompt(view, bad)).getIntValue("code"));
        }
        view.destroy();
    }

    @Test
    public void laterResultsReachTheCallingViewOnly() {
        HFHybrid.initNativeFun(MyFuns.class);
        HFWebView caller = new HFWebView(context);
        HFWebView other = new HFWebView(context);
        HFWebView destroyed = new HFWebView(context);
        destroyed.destroy();

        // After the user come the success and then the fail callback names. bob's result goes to
        // the first name, HyperionCb1.
        prompt(caller, "{\"class\":\"MyFuns\",\"method\":\"login\",\"args\":[\"bob\",\"HyperionCb1\",\"HyperionCb2\"]}");
        assertEquals("javascript:HyperionCb1({\"user\":\"bob\"})", shadowOf(caller).getLastLoadedUrl());
        prompt(caller, "{\"class\":\"MyFuns\",\"method\":\"login\",\"args\":[\"eve\",\"HyperionCb3\",\"HyperionCb4\"]}");
        // eve fails, so the result goes to the second name, HyperionCb4.
        assertEquals("javascript:HyperionCb4({\"user\":\"eve\"})", shadowOf(caller).getLastLoadedUrl());
        // A result reaches only the view that made the call.
        assertEquals(null, shadowOf(other).getLastLoadedUrl());

        HFHybrid.callJsComFunction("done", "1", "{\"a\":1}");
        // callJsComFunction reaches every live view, including ones that never called, through
        // Hyperion._callback with name, id and data.
        assertEquals("javascript:Hyperion._callback('done',1,{\"a\":1})", shadowOf(other).getLastLoadedUrl());
        HFHybrid.callJsFunction("ping", "2");
        // callJsFunction has no id, so null goes in its place.
        assertEquals("javascript:Hyperion._callback('ping',null,2)", shadowOf(caller).getLastLoadedUrl());
        // A destroyed view gets neither broadcast.
        assertEquals(null, shadowOf(destroyed).getLastLoadedUrl());

        // whatever came before, a result for success and fail callbacks reaches its success callback
        prompt(caller, "{\"class\":\"MyFuns\",\"method\":\"login\",\"args\":[\"bob\",\"HyperionCb5\",\"HyperionCb6\"]}");
        assertEquals("javascript:HyperionCb5({\"user\":\"bob\"})", shadowOf(caller).getLastLoadedUrl());
        caller.destroy();
        other.destroy();
    }

    @Test
    public void viewSettingsTitleProgressAndGeolocation() {
        HFWebView view = new HFWebView(context);
        String agent = view.getSettings().getUserAgentString();
        // The suffix is appended to the existing agent string, not used in its place.
        view.setHFWebViewUserAgent(" Hyperion/1.0");
        assertEquals(agent + " Hyperion/1.0", view.getSettings().getUserAgentString());

        final List<String> heard = new ArrayList<>();
        // The listener receives title and progress from the chrome client.
        view.setHFWebCharomClient(new HFWebChromeClientInterface() {
            @Override
            public void receiveTitle(String title) {
                heard.add("title " + title);
            }

            @Override
            public void onProgressChanged(WebView v, int newProgress) {
                heard.add("progress " + newProgress);
            }
        });
        shadowOf(view).getWebChromeClient().onReceivedTitle(view, "行情");
        shadowOf(view).getWebChromeClient().onProgressChanged(view, 30);
        assertEquals("[title 行情, progress 30]", heard.toString());

        // a page gets the location only when the user allows it
        final List<Boolean> granted = new ArrayList<>();
        GeolocationPermissions.Callback callback = new GeolocationPermissions.Callback() {
            @Override
            public void invoke(String origin, boolean allow, boolean retain) {
                granted.add(allow);
            }
        };
        shadowOf(view).getWebChromeClient().onGeolocationPermissionsShowPrompt("http://example.test", callback);
        // A dialog is shown first, and the callback is not invoked until a button is pressed.
        assertTrue(granted.isEmpty());
        // The negative button refuses, which records false.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        shadowOf(view).getWebChromeClient().onGeolocationPermissionsShowPrompt("http://example.test", callback);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The main looper is idled so any delivery still queued there has run before the check.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("[false, true]", granted.toString());
        view.destroy();
    }
}
