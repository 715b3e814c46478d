/*
 * Stand-in for the WeChat SDK (not served here): named in the project README.
 */
package com.tencent.mm.sdk.modelmsg;

public class WXImageObject implements WXMediaMessage.IMediaObject {
    public String imagePath;

    public void setImagePath(String path) {
        imagePath = path;
    }

    @Override
    public String toString() {
        return "image " + imagePath;
    }
}
