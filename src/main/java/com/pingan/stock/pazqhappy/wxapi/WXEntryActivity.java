/*
 * Receives results sent back by the WeChat SDK. onCreate hands the launching intent to the shared
 * WeixinShareManager with this activity as the event handler. Login (SendAuth) responses go to the
 * manager's login callback with state, code and error; all other responses become a share result
 * for the share callback. Each onReq and onResp path ends by finishing the activity.
 */
package com.pingan.stock.pazqhappy.wxapi;

import android.app.Activity;
import android.os.Bundle;

import com.pingan.stock.pazqhappy.business.share.ShareCallBack;
import com.pingan.stock.pazqhappy.business.share.WeixinShareManager;
import com.pingan.stock.pazqhappy.business.share.WxLoginCallBack;
import com.tencent.mm.sdk.modelbase.BaseReq;
import com.tencent.mm.sdk.modelbase.BaseResp;
import com.tencent.mm.sdk.modelmsg.SendAuth;
import com.tencent.mm.sdk.openapi.IWXAPIEventHandler;

/**
 * 微信客户端回调activity
 */
public class WXEntryActivity extends Activity implements IWXAPIEventHandler {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        WeixinShareManager.getInstance().handleIntent(getIntent(), this);
    }

    @Override
    public void onReq(BaseReq baseReq) {
        // Incoming requests from WeChat are not processed; the activity just closes.
        finish();
    }

    @Override
    public void onResp(BaseResp baseResp) {
        // Checked first because a login response is also a BaseResp; the return below keeps it
        // from reaching the share callback.
        if(baseResp instanceof SendAuth.Resp){
            SendAuth.Resp authResp = (SendAuth.Resp) baseResp;

            WxLoginCallBack loginCallBack = WeixinShareManager.getInstance().getLoginCallBack();
            if(loginCallBack != null){
                // Every result reaches the callback: errCode 0 成功, -2 用户取消, any other a failure.
                loginCallBack.onWxLoginCallBack(authResp.state,authResp.errCode,authResp.errStr,authResp.code);
            }

            finish();
            return;
        }
        ShareCallBack shareCallBack = WeixinShareManager.getInstance().getShareCallBack();
        if (shareCallBack != null) {
            // 1 成功, 0 用户取消, 2 失败
            int shareCode = 2;
            // For example, errCode -2 gives shareCode 0, while any code other than 0 or -2 keeps
            // the default 2.
            if (baseResp.errCode == 0) {//成功
                shareCode = 1;
            } else if (baseResp.errCode == -2) {//用户取消
                shareCode = 0;
            } else {//失败

            }
            shareCallBack.onShareCallback(shareCode, baseResp.errStr);
        }
        finish();
    }


}
