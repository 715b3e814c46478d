/*
 * A singleton created on first use; setShareContent keeps the type here and hands the rest to
 * WeixinShareManager, and the channel methods then only choose which of its share calls to make.
 */
package com.pingan.stock.pazqhappy.business.share;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;

import com.pingan.stock.pazqhappy.R;

/**
 * 分享入口：保存分享类型，按渠道交给微信分享
 */
public class ShareManager {

    public static final int CHANNEL_FRIENDS = 1;
    public static final int CHANNEL_CIRCLE = 2;

    private static ShareManager instance;
    private String shareType;

    public interface OnShortLinkCallBack {
        void getResponse();
    }

    public static ShareManager getInstance() {
        if (instance == null) {
            instance = new ShareManager();
        }
        return instance;
    }

    public void setShareContent(String type, String title, String description, String thumbImage, String link) {
        shareType = type;
        WeixinShareManager.getInstance().setShareContent(title, description, thumbImage, link);
    }

    public String getShareType() {
        return shareType;
    }

    /**
     * No short-link service is configured: the link is shared as given.
     */
    public void setOnShortLinkCallBack(OnShortLinkCallBack callBack) {
        // The callback runs at once on the calling thread, before this method returns.
        callBack.getResponse();
    }

    public void shareTo(Activity activity, int channel, ShareCallBack callBack) {
        // Any channel other than the two constants does nothing.
        if (channel == CHANNEL_FRIENDS) {
            WeixinShareManager.getInstance().shareToFriends(activity, callBack);
        } else if (channel == CHANNEL_CIRCLE) {
            // The circle share is started without an Activity.
            WeixinShareManager.getInstance().shareToCircle(callBack);
        }
    }

    public void showSharePanel(final Activity activity, final ShareCallBack callBack) {
        new AlertDialog.Builder(activity)
                .setTitle(R.string.share_title)
                .setItems(R.array.share_channels, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The list index is shifted by one, so item 0 gives CHANNEL_FRIENDS (1)
                        // and item 1 gives CHANNEL_CIRCLE (2); the share_channels array must list
                        // them in that order, and any further item shares nothing.
                        shareTo(activity, which + 1, callBack);
                    }
                })
                .show();
    }
}
