/*
 * Stand-in for the WeChat SDK (not served here): named in the project README.
 */
package com.tencent.mm.sdk.modelbase;

/** WeChat's answer to a request: 0 is success, -2 a cancel by the user. */
public abstract class BaseResp {
    public int errCode;
    public String errStr;
    public String transaction;
}
