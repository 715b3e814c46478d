/*
 * Helpers for title bar icons and for turning a bitmap into PNG bytes.
 */
package com.pingan.stock.pazqhappy.common.util;

import android.graphics.Bitmap;

import com.pingan.stock.pazqhappy.R;

import java.io.ByteArrayOutputStream;

public class PATools {

    /**
     * 标题栏图标类型对应的图片，未知类型返回 0
     */
    public static int getImageByType(String iconType) {
        if ("back".equals(iconType)) {
            return R.drawable.icon_back;
        } else if ("close".equals(iconType)) {
            return R.drawable.icon_close;
        } else if ("share".equals(iconType)) {
            return R.drawable.icon_share;
        }
        // A null or unknown type gives 0, which is not a drawable id.
        return 0;
    }

    public static byte[] bmpToByteArray(Bitmap bmp, boolean needRecycle) {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        // The bitmap is recycled only after compress has finished with it; when needRecycle is
        // true the caller must not use it afterwards.
        bmp.compress(Bitmap.CompressFormat.PNG, 100, output);
        if (needRecycle) {
            bmp.recycle();
        }
        return output.toByteArray();
    }
}
