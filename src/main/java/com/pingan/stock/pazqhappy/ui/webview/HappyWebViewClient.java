/*
 * Turns page navigations into native actions and loads everything else in place.
 * shouldOverrideUrlLoading checks each URL: one with the zqhappy scheme is split into an action
 * and its parameters and runs a native step (loading dialog, share, title bar setup or title
 * visibility), while any other URL is loaded again in the same WebView. Answers go back to the
 * page by loading javascript: URLs that call the function the page named. handleShare stores the
 * page callback and the channel in fields that the share callbacks read later, so a newer share
 * request replaces them.
 */
package com.pingan.stock.pazqhappy.ui.webview;

import android.app.Activity;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.alibaba.fastjson.JSON;
import com.pingan.stock.pazqhappy.business.share.ShareCallBack;
import com.pingan.stock.pazqhappy.business.share.ShareManager;
import com.pingan.stock.pazqhappy.common.base.PABaseActivity;
import com.pingan.stock.pazqhappy.common.util.PATools;
import com.pingan.stock.pazqhappy.common.util.ProgressDialogUtils;
import com.pingan.stock.pazqhappy.common.util.Tools;
import com.pingan.stock.pazqhappy.common.util.UrlUtils;
import com.pingan.stock.pazqhappy.data.bean.WebTitleBean;
import com.pingan.stock.pazqhappy.ui.view.PATitleView;

import java.util.Map;

/**
 * webui view客户端
 */
public class HappyWebViewClient extends WebViewClient {

    public static String TAG = HappyWebViewClient.class.getSimpleName();
    private WebView webView;
    private Activity activity;
    private String callback;
    private int channelId;

    private ShareCallBack shareCallBack = new ShareCallBack() {
        // Calls the page function saved by handleShare with the share code; with callback onShared
        // and errCode 1 it loads javascript:onShared(1), and only code 1 also shows the success
        // toast.
        @Override
        public void onShareCallback(int errCode, String errMsg) {
            String callbackStr = "javascript:" + callback + "(" + errCode + ")";
            webView.loadUrl(callbackStr);
            if (1 == errCode) {
                Tools.showToast("分享成功！");
            }
        }
    };

    public HappyWebViewClient(WebView webView, Activity activity) {
        this.webView = webView;
        this.activity = activity;
    }


    @Override
    public boolean shouldOverrideUrlLoading(WebView webView, String url) {
        Log.i(TAG, url);
        // 获取协议头
        String jsSDKPrefix = UrlUtils.getScheme(url);
        if ("zqhappy".equals(jsSDKPrefix)) {
            try {
                String action = UrlUtils.getAction(url);
                String callback = UrlUtils.getParam(url, "callback");
                if ("showLoading".equals(action)) {
                    ProgressDialogUtils.show(activity);
                } else if ("hideLoading".equals(action)) {
                    ProgressDialogUtils.dismiss();
                } else if ("shareModule".equals(action)) {
                    Log.i(TAG, url);
                    // 分享
                    handleShare(url);
                } else if ("navigationInfo".equals(action)) {
                    // The config parameter holds the title bar JSON that setTitleInfo parses.
                    String config = UrlUtils.getParam(url, "config");
                    PATitleView titleView = null;
                    // Only a PABaseActivity host has a title view; for any other host it stays
                    // null and setTitleInfo does nothing.
                    if (activity instanceof PABaseActivity) {
                        PABaseActivity hybridActivity = (PABaseActivity) activity;
                        titleView = hybridActivity.getTitleView();
                    }
                    setTitleInfo(titleView, config);
                } else if ("showNativeTitle".equals(action)) {
                    String show = UrlUtils.getParam(url, "show");
                    PATitleView titleView = null;
                    if (activity instanceof PABaseActivity) {
                        PABaseActivity hybridActivity = (PABaseActivity) activity;
                        titleView = hybridActivity.getTitleView();
                    }
                    if (titleView != null) {
                        // Only the value 0 hides the title; any other value, or none, shows it.
                        if ("0".equals(show)) {
                            titleView.setVisibility(View.GONE);
                        } else {
                            titleView.setVisibility(View.VISIBLE);
                        }
                    }
                }

            } catch (Exception ex) {
                ex.printStackTrace();
            }
        } else {
            webView.loadUrl(url);
        }
        return true;
    }


    private String getJsString(String callback, String callbackParams) {
        // A null parameter list becomes empty, so getJsString("goBack", null) gives
        // javascript:goBack().
        if (callbackParams == null) {
            callbackParams = "";
        }
        return "javascript:" + callback + "(" + callbackParams + ")";
    }

    private void handleShare(String url) {
        // Reads type, channel and callback, plus the URL-decoded title, description, thumbimage
        // and link parameters of the share request.
        Map<String, String> params = UrlUtils.getParamsMap(url);
        String type = params.get("type");
        String channel = params.get("channel");
        // A missing, empty or non-numeric channel becomes 0, which later opens the share panel;
        // channel=2 gives 2 and shares straight to that channel.
        if (channel == null || channel.length() == 0) {
            channelId = 0;
        } else {
            try {
                channelId = Integer.parseInt(channel);
            } catch (Throwable e) {
                channelId = 0;
            }
        }
        callback = params.get("callback");
        String title = UrlUtils.decode(params.get("title"));
        String description = UrlUtils.decode(params.get("description"));
        String thumbImage = UrlUtils.decode(params.get("thumbimage"));
        String link = UrlUtils.decode(params.get("link"));
        if (link != null) {
            Map<String, String> paramMap = UrlUtils.getParamMap(link);
            StringBuilder builder = new StringBuilder();
            String linkPrefix = null, linkSuffex = null, finalUrl = null;
            if (paramMap != null) {
                for (Map.Entry<String, String> entry : paramMap.entrySet()) {
                    builder.append(entry.getKey()).append("=").append(UrlUtils.encode(entry.getValue())).append("&");
                }
                //处理新链接即携带参数的url
                int onIndex = link.indexOf("?");
                // The prefix is taken only when a ? exists and is not the last character.
                if (onIndex >= 0 && onIndex != link.length() - 1) {
                    linkPrefix = link.substring(0, onIndex + 1);
                }
                if (builder.length() > 1) {
                    linkSuffex = builder.toString().substring(0, builder.toString().length() - 1);
                }
                finalUrl = linkPrefix + linkSuffex;

            } else {
                finalUrl = link;
            }
            ShareManager.getInstance().setShareContent(type, title, description, thumbImage, finalUrl);

        }
        // The share waits for ShareManager to call getResponse, which dismisses the loading dialog
        // and reads channelId at that moment: 0 shows the panel, any other value shares to that
        // channel, and both report back through shareCallBack.
        ShareManager.getInstance().setOnShortLinkCallBack(new ShareManager.OnShortLinkCallBack() {
            @Override
            public void getResponse() {
                ProgressDialogUtils.dismiss();
                try {
                    if (channelId == 0) {
                        ShareManager.getInstance().showSharePanel(activity, shareCallBack);
                    } else {
                        ShareManager.getInstance().shareTo(activity, channelId, shareCallBack);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });


    }

    private void setTitleInfo(PATitleView titleView, String config) {

        // Nothing happens without a title view or when the config parses to null; each side of the
        // title is set only when its JSON part exists, with an icon resource that PATools picks
        // from its icontype.
        if (titleView == null) return;

        final WebTitleBean bean = JSON.parseObject(config, WebTitleBean.class);
        if (bean == null) return;
        if (bean.left != null) {
            int leftImgId = PATools.getImageByType(bean.left.icontype);
            titleView.setLeft(bean.left.text, leftImgId);
        }
        if (bean.center != null) {
            int centerImgId = PATools.getImageByType(bean.center.icontype);
            titleView.setCenter(bean.center.text, centerImgId);
        }
        if (bean.right != null) {
            int rightImgId = PATools.getImageByType(bean.right.icontype);
            titleView.setRight(bean.right.text, rightImgId);
        }
        // The listener keeps this bean, so a tap on index 1, 2 or 3 calls the left, center or
        // right page callback with no arguments; a side with no part or an empty callback ignores
        // the tap.
        titleView.setOnTitleClickListener(new PATitleView.OnTitleClickListener() {
            @Override
            public void onTitleClick(int index, View v) {
                // 1: 左侧, 2: 中间, 3: 右侧
                switch (index) {
                    case 1:
                        if (bean.left == null || TextUtils.isEmpty(bean.left.callback)) {
                            return;
                        } else {
                            String left = getJsString(bean.left.callback, null);
                            webView.loadUrl(left);
                        }
                        break;
                    case 2:
                        if (bean.center == null || TextUtils.isEmpty(bean.center.callback)) {
                            return;
                        } else {
                            String center = getJsString(bean.center.callback, null);
                            webView.loadUrl(center);
                        }
                        break;
                    case 3:
                        if (bean.right == null || TextUtils.isEmpty(bean.right.callback)) {
                            return;
                        } else {
                            String right = getJsString(bean.right.callback, null);
                            webView.loadUrl(right);
                        }
                        break;
                }
            }
        });


    }

}
