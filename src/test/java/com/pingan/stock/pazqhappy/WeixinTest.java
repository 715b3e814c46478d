/*
 * Tests WeChat sharing and login through WXAPIFactory, which here logs each request under its tag
 * and turns an intent's extras into WeChat's reply. lastRequest reads the newest such log line,
 * and picture writes a real 300x200 PNG for thumbnails and image shares. reply opens
 * WXEntryActivity with type, error code, state and code extras as WeChat would. A page's
 * shareModule URL sets type, channel, text, thumbnail, link and callback, and the replies must
 * come back to the page or to the login callback.
 */
package com.pingan.stock.pazqhappy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;

import com.pingan.stock.pazqhappy.business.share.WeixinShareManager;
import com.pingan.stock.pazqhappy.business.share.WxLoginCallBack;
import com.pingan.stock.pazqhappy.ui.webview.HappyWebView;
import com.pingan.stock.pazqhappy.wxapi.WXEntryActivity;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;

/** WeChat share from a page and WeChat login, with WeChat's reply. */
@RunWith(RobolectricTestRunner.class)
public class WeixinTest {

    /**
     * TemporaryFolder gives each test a fresh folder that is deleted afterwards, so every test can
     * create pic.png anew.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private File picture() throws Exception {
        File file = folder.newFile("pic.png");
        FileOutputStream out = new FileOutputStream(file);
        Bitmap.createBitmap(300, 200, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
        return file;
    }

    private static String lastRequest() {
        List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag(WXAPIFactory.TAG);
        // Only the last log item counts, so each check must directly follow the request it
        // expects, with no other WeChat call in between.
        return logs.get(logs.size() - 1).msg;
    }

    /** Opens WXEntryActivity as WeChat does when it answers. */
    private static void reply(String type, int errCode) {
        // Every reply carries the same state and code; those two extras are read only for type
        // "auth".
        Intent intent = new Intent().putExtra(WXAPIFactory.EXTRA_TYPE, type)
                .putExtra(WXAPIFactory.EXTRA_ERR_CODE, errCode)
                .putExtra(WXAPIFactory.EXTRA_STATE, "pazq_wx_login")
                .putExtra(WXAPIFactory.EXTRA_CODE, "code-1");
        // Only the effects of creating the entry activity matter here; the built activity is not
        // kept.
        Robolectric.buildActivity(WXEntryActivity.class, intent).setup();
    }

    @Test
    public void webPageShareToFriendsAndRepliesReachPage() throws Exception {
        HappyWebView web = HappyWebViewTest.open("http://example.test/");
        String thumb = Uri.fromFile(picture()).toString();
        // The link is encoded once for the zqhappy URL. The expected log shows the app re-encodes
        // its query, so 张 三 goes out as UTF-8 percent escapes with + for the space.
        HappyWebViewTest.navigate(web, "zqhappy://shareModule?type=0&channel=1&title=" + Uri.encode("标题")
                + "&description=desc&thumbimage=" + Uri.encode(thumb)
                + "&link=" + Uri.encode("http://example.test/p?name=张 三&id=42") + "&callback=onShare");

        String sent = lastRequest();
        // channel=1 gives scene 0 (friends). The thumb count must not be 0, which shows the
        // picture's bytes reached thumbData.
        assertTrue(sent, sent.startsWith("message scene=0 title=标题 description=desc"
                + " media=webpage http://example.test/p?name=%E5%BC%A0+%E4%B8%89&id=42 thumb="));
        assertTrue(sent, !sent.endsWith("thumb=0"));
        // A link with an empty query keeps its trailing ? when it is sent.
        HappyWebViewTest.navigate(web, "zqhappy://shareModule?type=0&channel=1&link=http://example.test/p?&callback=onShare");
        assertTrue(lastRequest(), lastRequest().contains(" media=webpage http://example.test/p? "));

        // Reply codes map to the page callback's argument: 0 gives 1 with a success toast, -2
        // (cancel by the user) gives 0, and -3 gives 2.
        reply("message", 0);
        assertEquals("javascript:onShare(1)", HappyWebViewTest.loaded(web));
        assertEquals("分享成功！", ShadowToast.getTextOfLatestToast());
        reply("message", -2);
        assertEquals("javascript:onShare(0)", HappyWebViewTest.loaded(web));
        reply("message", -3);
        assertEquals("javascript:onShare(2)", HappyWebViewTest.loaded(web));
    }

    @Test
    public void pictureShareToTimeline() throws Exception {
        HappyWebView web = HappyWebViewTest.open("http://example.test/");
        String path = picture().getAbsolutePath();
        // type=2 shares a picture, with the local path as the image path. channel=2 gives scene 1
        // (timeline). No title or description is given, so both log as null.
        HappyWebViewTest.navigate(web, "zqhappy://shareModule?type=2&channel=2&thumbimage=" + Uri.encode(path)
                + "&link=&callback=cb");
        String sent = lastRequest();
        assertTrue(sent, sent.startsWith("message scene=1 title=null description=null media=image " + path));
    }

    @Test
    public void noChannelOpensPanelWhoseChoiceShares() {
        HappyWebView web = HappyWebViewTest.open("http://example.test/");
        // Without a channel the app opens a panel instead of sending, and choosing item 1 sends to
        // scene 1 with the share's title.
        HappyWebViewTest.navigate(web, "zqhappy://shareModule?type=0&title=t&link=http://example.test/&callback=cb");
        AlertDialog panel = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(panel.isShowing());
        shadowOf(panel).clickOnItem(1);
        assertTrue(lastRequest(), lastRequest().startsWith("message scene=1 title=t"));
    }

    @Test
    public void loginReplyReachesCallback() {
        HappyWebView web = HappyWebViewTest.open("http://example.test/");
        // A share is started first. The final check shows that the login replies load nothing into
        // the page, not even the share callback.
        HappyWebViewTest.navigate(web, "zqhappy://shareModule?type=0&channel=1&link=http://example.test/&callback=onShare");
        final String[] got = new String[3];
        WeixinShareManager.getInstance().wxLogin(new WxLoginCallBack() {
            @Override
            public void onWxLoginCallBack(String openId, int errCode, String errStr, String transaction) {
                got[0] = openId;
                got[1] = transaction;
                got[2] = String.valueOf(errCode);
            }
        });
        // wxLogin sends an auth request with scope snsapi_userinfo and state pazq_wx_login.
        assertEquals("auth scope=snsapi_userinfo state=pazq_wx_login", lastRequest());

        // A cancel (-2) reaches the callback with its code. On success the callback gets the
        // reply's state as openId and its code as transaction, as the three stored fields show.
        reply("auth", -2);
        assertEquals("-2", got[2]);
        reply("auth", 0);
        assertEquals("pazq_wx_login", got[0]);
        assertEquals("code-1", got[1]);
        assertEquals("0", got[2]);
        assertEquals("http://example.test/", HappyWebViewTest.loaded(web));
    }
}
