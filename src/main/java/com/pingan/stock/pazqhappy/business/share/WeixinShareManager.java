/*
 * Wraps the WeChat SDK for sharing and login behind one lazily created instance that registers a
 * single IWXAPI with the application context. setShareContent must run before shareToFriends or
 * shareToCircle, because it builds the WXMediaMessage that share later sends. The type reported by
 * ShareManager decides whether the message is a local image or a webpage link with a downloaded
 * thumbnail. Share and login callbacks are kept in fields, so code that later receives WeChat's
 * reply through handleIntent can fetch them with the getters.
 */
package com.pingan.stock.pazqhappy.business.share;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import com.garnonia.hyperion.core.hfutils.HFIOUtils;
import com.pingan.stock.pazqhappy.application.HappyAppliction;
import com.pingan.stock.pazqhappy.common.util.PATools;
import com.pingan.stock.pazqhappy.common.util.Tools;
import com.tencent.mm.sdk.modelmsg.SendAuth;
import com.tencent.mm.sdk.modelmsg.SendMessageToWX;
import com.tencent.mm.sdk.modelmsg.WXImageObject;
import com.tencent.mm.sdk.modelmsg.WXMediaMessage;
import com.tencent.mm.sdk.modelmsg.WXWebpageObject;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;

/**
 *
 * 微信分享与登录管理
 */
public class WeixinShareManager {

    private static WeixinShareManager instance;
    private Context context;
    private IWXAPI iWxApi;
    /**
     * Thumbnail edge in pixels. Local images are scaled to 150x150 whatever their shape, so a
     * 1080x1920 screenshot is squashed into a square.
     */
    private static final int THUMB_SIZE = 150;
    /**
     * Shared state between setShareContent, which replaces it, and share, which reads it; it stays
     * null until setShareContent runs once.
     */
    private WXMediaMessage mediaMessage;
    private ShareCallBack shareCallback;
    /**
     * Chat with one friend; share accepts only this and SCENE_CIRCLE.
     */
    public static final int SCENE_FRIENDS = SendMessageToWX.Req.WXSceneSession;
    public static final int SCENE_CIRCLE = SendMessageToWX.Req.WXSceneTimeline;
    private WxLoginCallBack wxLoginCallBack;

    /**
     * Uses the application context, so the registered api is not tied to any single activity.
     */
    private WeixinShareManager() {
        init(HappyAppliction.getInstance().getApplicationContext());
    }

    public static WeixinShareManager getInstance() {
        if (instance == null) {
            instance = new WeixinShareManager();
        }
        return instance;
    }

    /**
     * The context is replaced on every call, but the api is created and registered only on the
     * first call while iWxApi is null; shareToCircle later uses whichever context was stored last.
     */
    public void init(Context context){
        this.context = context;
        if (iWxApi==null){
            Log.i("zjg", "微信初始化");
            // The third argument asks the SDK to check the app signature.
            iWxApi = WXAPIFactory.createWXAPI(context, "YOUR_WECHAT_APP_ID",true);
            iWxApi.registerApp("YOUR_WECHAT_APP_ID");
        }
    }

    /**
     *取消注册
     */
    public void unRegister(){
        if(iWxApi!=null){
            iWxApi.unregisterApp();
        }
    }


    /**
     * 设置微信分享内容
     *
     * @param title
     * @param description
     * @param imgResource  本地图片路径或网络图片地址
     */
    public void setShareContent(String title,String description,String imgResource,String link) {
        // A fresh message on each call keeps content from an earlier share out. If the type is
        // neither "2" nor "0", no media object is set, and share then shows the no-content toast.
        mediaMessage = new WXMediaMessage();
        String type = ShareManager.getInstance().getShareType();
        if ("2".equals(type)){
            //分享自定义图片
            shareWXImage(title,description,imgResource);
        }else if("0".equals(type)){
            //分享网络图片
            shareWXImgUrl(title,description,imgResource,link);
        }
    }

    /**
     * 分享网络图片
     * @param title
     * @param description
     * @param imgResource
     * @param link
     */
    private void shareWXImgUrl(String title,String description,String imgResource,String link){
        //分享文字描述
        mediaMessage.title = title;
        mediaMessage.description = description;

        WXWebpageObject webpageObject = new WXWebpageObject();
        webpageObject.webpageUrl= link;
        mediaMessage.mediaObject = webpageObject;


        // Stays null if the URL is malformed, the download fails, or decodeStream cannot decode
        // the bytes; setThumbImage still receives it.
        Bitmap thumb = null;
        InputStream is = null;
        try {
            // The download runs synchronously on the calling thread, before setShareContent
            // returns.
            URL url = new URL(imgResource);
             is = url.openStream();
            thumb = BitmapFactory.decodeStream(is);
        } catch (MalformedURLException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            // Runs on both the success and failure paths, so the stream is closed either way.
            HFIOUtils.safeClose(is);
        }
        mediaMessage.setThumbImage(thumb);
    }

    /**
     * 分享自定义图片
     * @param title
     * @param description
     * @param imgResource
     */
    private void shareWXImage(String title,String description,String imgResource){
        // A missing file returns early, leaving mediaMessage with no media object, so share sends
        // nothing.
        File tfile = new File(imgResource);
        if (!tfile.exists()) {
            Log.i("xu", "截图文件不存在");
            return;
        }
        //分享内容是图片
        WXImageObject imageObject = new WXImageObject();
        // WeChat reads the full image from this path; only the thumbnail is embedded as bytes.
        imageObject.setImagePath(imgResource);//设置分享图片的路径
        mediaMessage.mediaObject = imageObject;

        try {
            Bitmap bmp = BitmapFactory.decodeFile(imgResource);
            Bitmap thumbBmp = Bitmap.createScaledBitmap(bmp, THUMB_SIZE, THUMB_SIZE, true);
            // The original is released right after scaling; only the 150x150 copy is kept.
            bmp.recycle();
            mediaMessage.thumbData = PATools.bmpToByteArray(thumbBmp, true);
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    private void share(Context context,int scene) {
        // An invalid scene throws instead of showing a toast. Both public entry points pass only
        // the two constants.
        if(scene != SCENE_CIRCLE && scene != SCENE_FRIENDS){
            throw new RuntimeException("分享场景设置无效，微信分享只能分享给好友或者朋友圈！");
        }
        // Guards a share without content: setShareContent never called, or no media object set.
        if (mediaMessage == null || mediaMessage.mediaObject == null) {
            Tools.showToast("没有设置分享内容！");
            return;
        }
        SendMessageToWX.Req req = new SendMessageToWX.Req();
        // The time suffix gives each request its own transaction string, which WeChat returns in
        // its response.
        req.transaction = "multimedia" + System.currentTimeMillis();
        req.message = mediaMessage;
        req.scene = scene;
        // Returns at once; the outcome arrives later as an intent that handleIntent passes to the
        // handler.
        iWxApi.sendReq(req);
    }

    /**
     * Does nothing if the api was never created.
     */
    public void handleIntent(Intent intent, IWXAPIEventHandler handler){
        if(iWxApi!=null) {
            iWxApi.handleIntent(intent, handler);
        }
    }

    public void shareToFriends(Context context,ShareCallBack callBack) {
        this.shareCallback = callBack;
        Log.i("zjg", "11111");
        share(context,SCENE_FRIENDS);
        Log.i("zjg", "22222");
    }

    /**
     * Uses the context stored by init, not one from the caller.
     */
    public void shareToCircle(ShareCallBack callBack) {
        this.shareCallback = callBack;
        share(context,SCENE_CIRCLE);
    }

    public ShareCallBack getShareCallBack() {
        return shareCallback;
    }

    public WxLoginCallBack getLoginCallBack(){
        return wxLoginCallBack;
    }

    /**
     * The callback is stored before sending, so the reply handler can fetch it through
     * getLoginCallBack.
     */
    public void wxLogin(WxLoginCallBack wxLoginCallBack){
        this.wxLoginCallBack = wxLoginCallBack;
        SendAuth.Req req = new SendAuth.Req();
        req.scope = "snsapi_userinfo";
        // WeChat echoes state back in the auth response, so the reply can be matched to this
        // request.
        req.state = "pazq_wx_login";
        iWxApi.sendReq(req);
    }

}
