/*
 * Stand-in for the WeChat SDK (not served here): named in the project README.
 */
package com.tencent.mm.sdk.modelmsg;

public class WXWebpageObject implements WXMediaMessage.IMediaObject {
    public String webpageUrl;

    @Override
    public String toString() {
        return "webpage " + webpageUrl;
    }
}
