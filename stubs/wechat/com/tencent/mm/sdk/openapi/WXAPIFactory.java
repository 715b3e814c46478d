/*
 * Stand-in for the WeChat SDK (not served here): named in the project README.
 */
package com.tencent.mm.sdk.openapi;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.tencent.mm.sdk.modelbase.BaseReq;
import com.tencent.mm.sdk.modelbase.BaseResp;
import com.tencent.mm.sdk.modelmsg.SendAuth;
import com.tencent.mm.sdk.modelmsg.SendMessageToWX;
import com.tencent.mm.sdk.modelmsg.WXMediaMessage;

/**
 * Plays the WeChat app: sendReq logs each request under the tag "WXAPI" and returns true;
 * handleIntent reads WeChat's answer from the extras of the intent that opens the entry
 * activity and hands it to the handler. The extras: EXTRA_TYPE ("auth" or "message"),
 * EXTRA_ERR_CODE, EXTRA_ERR_STR, EXTRA_TRANSACTION, and for "auth" EXTRA_STATE, EXTRA_CODE.
 */
public class WXAPIFactory {

    public static final String TAG = "WXAPI";
    public static final String EXTRA_TYPE = "wxapi_type";
    public static final String EXTRA_ERR_CODE = "wxapi_err_code";
    public static final String EXTRA_ERR_STR = "wxapi_err_str";
    public static final String EXTRA_TRANSACTION = "wxapi_transaction";
    public static final String EXTRA_STATE = "wxapi_state";
    public static final String EXTRA_CODE = "wxapi_code";

    /**
     * Ignores context and checkSignature; the SDK's API uses both and talks to the WeChat app.
     */
    public static IWXAPI createWXAPI(Context context, final String appId, boolean checkSignature) {
        return new IWXAPI() {
            @Override
            public boolean registerApp(String id) {
                Log.i(TAG, "register " + id);
                return true;
            }

            @Override
            public void unregisterApp() {
                Log.i(TAG, "unregister " + appId);
            }

            @Override
            public boolean sendReq(BaseReq req) {
                if (req instanceof SendAuth.Req) {
                    SendAuth.Req auth = (SendAuth.Req) req;
                    Log.i(TAG, "auth scope=" + auth.scope + " state=" + auth.state);
                } else if (req instanceof SendMessageToWX.Req) {
                    SendMessageToWX.Req send = (SendMessageToWX.Req) req;
                    WXMediaMessage m = send.message;
                    Log.i(TAG, "message scene=" + send.scene + " title=" + m.title
                            + " description=" + m.description + " media=" + m.mediaObject
                            + " thumb=" + (m.thumbData == null ? 0 : m.thumbData.length));
                }
                return true;
            }

            @Override
            public boolean handleIntent(Intent intent, IWXAPIEventHandler handler) {
                String type = intent.getStringExtra(EXTRA_TYPE);
                BaseResp resp;
                if ("auth".equals(type)) {
                    SendAuth.Resp auth = new SendAuth.Resp();
                    auth.state = intent.getStringExtra(EXTRA_STATE);
                    auth.code = intent.getStringExtra(EXTRA_CODE);
                    resp = auth;
                } else if ("message".equals(type)) {
                    resp = new SendMessageToWX.Resp();
                } else {
                    return false;
                }
                resp.errCode = intent.getIntExtra(EXTRA_ERR_CODE, 0);
                resp.errStr = intent.getStringExtra(EXTRA_ERR_STR);
                resp.transaction = intent.getStringExtra(EXTRA_TRANSACTION);
                handler.onResp(resp);
                return true;
            }
        };
    }
}
