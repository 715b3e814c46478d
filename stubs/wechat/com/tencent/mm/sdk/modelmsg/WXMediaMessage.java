/*
 * Stand-in for the WeChat SDK (not served here): named in the project README.
 */
package com.tencent.mm.sdk.modelmsg;

import android.graphics.Bitmap;

import java.io.ByteArrayOutputStream;

public class WXMediaMessage {

    /** What a message carries: a web page or a picture. */
    public interface IMediaObject {
    }

    public String title;
    public String description;
    public IMediaObject mediaObject;
    public byte[] thumbData;

    public void setThumbImage(Bitmap bitmap) {
        if (bitmap == null) {
            thumbData = null;
            return;
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        thumbData = out.toByteArray();
    }
}
