/*
 * Stand-in for the WeChat SDK (not served here): named in the project README.
 */
package com.tencent.mm.sdk.modelbase;

/** A request the app sends to WeChat. */
public abstract class BaseReq {
    public String transaction;
}
