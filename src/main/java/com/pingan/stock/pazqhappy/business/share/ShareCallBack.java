package com.pingan.stock.pazqhappy.business.share;

/**
 * 分享结果：1 成功, 0 用户取消, 2 失败
 */
public interface ShareCallBack {
    void onShareCallback(int errCode, String errMsg);
}
