/*
 * Receives the WeChat login result: openId, error code, message and transaction.
 */
package com.pingan.stock.pazqhappy.business.share;

public interface WxLoginCallBack {
    public void onWxLoginCallBack(String openId,int errCode,String errStr,String transaction);
}
