package com.garnonia.hyperion.core.hfbitmapfun.util;

import android.graphics.Bitmap;

import java.io.FileInputStream;

/**
 * Hears the result of ImageWorker.loadImage(url, listener), on the loader's thread.
 */
public interface ImageLoadingListener {
    void onLoadingComplete(String url, Bitmap bitmap);

    /**
     * The variant that also hands over a FileInputStream along with the bitmap.
     */
    void onLoadingCompleteWithStream(String url, Bitmap bitmap, FileInputStream stream);

    void onLoadingFailed(String url, String reason);
}
