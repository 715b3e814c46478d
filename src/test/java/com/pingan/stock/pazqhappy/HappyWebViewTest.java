package com.pingan.stock.pazqhappy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.ValueCallback;
import android.webkit.WebView;
import android.widget.TextView;

import com.pingan.stock.pazqhappy.ui.view.PATitleView;
import com.pingan.stock.pazqhappy.ui.webview.HappyWebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** The app's start, the web screen and the zqhappy actions. */
@RunWith(RobolectricTestRunner.class)
public class HappyWebViewTest {

    /**
     * These helpers are static and package-private so WeixinTest can open and drive the same
     * screen.
     */
    static HappyWebView open(Intent intent) {
        return Robolectric.buildActivity(HappyWebView.class, intent).setup().get();
    }

    static HappyWebView open(String url) {
        return open(new Intent().putExtra("url", url));
    }

    /** Hands a URL to the WebViewClient as the WebView does when the page navigates. */
    static void navigate(HappyWebView activity, String url) {
        WebView webView = activity.getWebView();
        // The client is called directly and its returned flag is ignored, so the tests see only
        // what the activity does with the URL.
        shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, url);
    }

    static String loaded(HappyWebView activity) {
        return shadowOf(activity.getWebView()).getLastLoadedUrl();
    }

    @Test
    public void launcherOpensHomeUrlWithTitleBar() {
        Activity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(HappyWebView.class.getName(), next.getComponent().getClassName());
        // The launcher finishes after the hand-off, and its started intent is used as is to open
        // the web screen, which must load the home_url string resource.
        assertTrue(main.isFinishing());

        HappyWebView web = open(next);
        assertEquals(main.getString(R.string.home_url), loaded(web));
        assertEquals(View.VISIBLE, web.getTitleView().getVisibility());
    }

    @Test
    public void backKeyGoesBackInHistoryThenCloses() {
        HappyWebView web = open("http://example.test/a");
        // the page history, as the engine records it
        shadowOf(web.getWebView()).pushEntryToHistory("http://example.test/a");
        shadowOf(web.getWebView()).pushEntryToHistory("http://example.test/b");

        // Two history entries let the WebView go back once, so the first press does not close the
        // screen. The shadow's goBack drops an entry, so the second press finds no history and the
        // activity finishes.
        pressBack(web);
        assertFalse(web.isFinishing());
        assertEquals(1, shadowOf(web.getWebView()).getGoBackInvocations());

        pressBack(web);
        assertTrue(web.isFinishing());
    }

    /**
     * Both the down and the up event are sent, so the activity sees a full key press whichever
     * event it handles.
     */
    private static void pressBack(Activity activity) {
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
    }

    @Test
    public void titleExtraFalseHidesTitleBar() {
        // A false show_web_view_title extra hides the bar at creation with GONE, not INVISIBLE, so
        // it takes no space.
        HappyWebView web = open(new Intent().putExtra("url", "http://example.test/")
                .putExtra("show_web_view_title", false));
        assertEquals(View.GONE, web.getTitleView().getVisibility());
    }

    @Test
    public void fileChooserHandsPickedPictureOrNullToPage() {
        HappyWebView web = open("http://example.test/");
        // A one-element array lets the anonymous callback store the value it receives.
        final Uri[][] got = new Uri[1][];
        ValueCallback<Uri[]> callback = new ValueCallback<Uri[]>() {
            @Override
            public void onReceiveValue(Uri[] value) {
                got[0] = value;
            }
        };
        Uri picture = Uri.parse("content://pictures/1");

        shadowOf(web.getWebView()).getWebChromeClient().onShowFileChooser(web.getWebView(), callback, null);
        // The chooser intent the activity started is answered with receiveResult, which delivers
        // the reply to the activity as the picker would.
        Intent chooser = shadowOf(web).getNextStartedActivity();
        shadowOf(web).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(picture));
        assertEquals(picture, got[0][0]);

        shadowOf(web.getWebView()).getWebChromeClient().onShowFileChooser(web.getWebView(), callback, null);
        // A canceled pick with no data still answers the same callback, with null, replacing the
        // picture from the first round.
        shadowOf(web).receiveResult(shadowOf(web).getNextStartedActivity(), Activity.RESULT_CANCELED, null);
        assertNull(got[0]);
    }

    @Test
    public void loadingActionsShowAndDismissDialog() {
        HappyWebView web = open("http://example.test/");
        navigate(web, "zqhappy://showLoading");
        // showLoading's dialog is taken as the latest dialog, and hideLoading must dismiss that
        // same instance.
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        navigate(web, "zqhappy://hideLoading");
        assertFalse(dialog.isShowing());
    }

    @Test
    public void showNativeTitleHidesAndShowsTitleBar() {
        HappyWebView web = open("http://example.test/");
        // The show parameter reads 0 as hide (GONE) and 1 as show (VISIBLE).
        navigate(web, "zqhappy://showNativeTitle?show=0");
        assertEquals(View.GONE, web.getTitleView().getVisibility());
        navigate(web, "zqhappy://showNativeTitle?show=1");
        assertEquals(View.VISIBLE, web.getTitleView().getVisibility());
    }

    @Test
    public void navigationInfoSetsItemsAndTapsCallTheirCallbacks() {
        HappyWebView web = open("http://example.test/");
        // The config is JSON with left, center and right items. Each item may give text, an
        // icontype that adds a left drawable, and a callback name. It is URL-encoded because it
        // holds braces, quotes and non-ASCII text.
        String config = "{\"left\":{\"text\":\"返回\",\"icontype\":\"back\",\"callback\":\"goBack\"},"
                + "\"center\":{\"text\":\"行情\"},\"right\":{\"icontype\":\"share\",\"callback\":\"doShare\"}}";
        navigate(web, "zqhappy://navigationInfo?config=" + Uri.encode(config));

        PATitleView title = web.getTitleView();
        // The title view's children are taken by position: 0 is left, 1 is center and 2 is right.
        TextView left = (TextView) title.getChildAt(0);
        TextView center = (TextView) title.getChildAt(1);
        TextView right = (TextView) title.getChildAt(2);
        assertEquals("返回", left.getText().toString());
        assertEquals("行情", center.getText().toString());
        assertTrue(left.getCompoundDrawables()[0] != null);
        assertNull(center.getCompoundDrawables()[0]);
        assertTrue(right.getCompoundDrawables()[0] != null);

        // A tap loads javascript:<callback>() into the WebView. The center item has no callback,
        // so tapping it loads nothing and the last URL stays the left item's.
        right.performClick();
        assertEquals("javascript:doShare()", loaded(web));
        left.performClick();
        assertEquals("javascript:goBack()", loaded(web));
        center.performClick();
        assertEquals("javascript:goBack()", loaded(web));
    }

    @Test
    public void otherUrlsLoadInWebView() {
        HappyWebView web = open("http://example.test/");
        // A URL without the zqhappy scheme is loaded in the WebView unchanged, query included.
        navigate(web, "https://example.test/next?x=1");
        assertEquals("https://example.test/next?x=1", loaded(web));
    }
}
