package com.garnonia.hyperion.core.hfbitmapfun.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.util.LruCache;

import com.garnonia.hyperion.core.hflog.HFLogger;
import com.garnonia.hyperion.core.hfutils.HFDeviceUtils;
import com.garnonia.hyperion.core.hfutils.HFFileUtils;
import com.garnonia.hyperion.core.hfutils.HFIOUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.util.Map;

/**
 * A memory cache of bitmaps by url and a disk cache folder holding each as a PNG file named by
 * the MD5 of its url.
 */
public class ImageCache {

    private static final String TAG = "ImageCache";
    private static final String FRAGMENT_TAG = "ImageCache";

    private final ImageCacheParams params;
    private final LruCache<String, Bitmap> memoryCache;
    private File diskCacheDir;

    /**
     * Where and how much to cache: the disk folder, and the memory cache's size in KB.
     */
    public static class ImageCacheParams {
        public File diskCacheDir;
        /**
         * Counted in KB, as sizeOf below returns KB, so 4 * 1024 is 4 MB of bitmaps.
         */
        public int memCacheSize = 4 * 1024;

        public ImageCacheParams(Context context, String uniqueName) {
            diskCacheDir = HFDeviceUtils.getAppCacheDir(context, uniqueName);
        }
    }

    public ImageCache(ImageCacheParams params) {
        this.params = params;
        diskCacheDir = params.diskCacheDir;
        memoryCache = new LruCache<String, Bitmap>(params.memCacheSize) {
            @Override
            protected int sizeOf(String key, Bitmap bitmap) {
                // In KB to match memCacheSize, and at least 1 so that a bitmap under 1 KB still
                // counts. For example, a 100x100 ARGB_8888 bitmap is 40000 bytes, which is 39 KB.
                return Math.max(1, bitmap.getByteCount() / 1024);
            }
        };
    }

    /**
     * The cache kept by a retained fragment, so that it outlives a configuration change.
     */
    public static ImageCache findOrCreateCache(FragmentManager fragmentManager, ImageCacheParams params) {
        RetainFragment fragment = (RetainFragment) fragmentManager.findFragmentByTag(FRAGMENT_TAG);
        if (fragment == null) {
            fragment = new RetainFragment();
            // commitAllowingStateLoss lets this run after the activity has saved its state. If the
            // fragment is lost, a later call just makes a new cache.
            fragmentManager.beginTransaction().add(fragment, FRAGMENT_TAG).commitAllowingStateLoss();
        }
        // A fragment found after a configuration change keeps its cache, so params only apply when
        // the cache is first created.
        if (fragment.cache == null) {
            fragment.cache = new ImageCache(params);
        }
        return fragment.cache;
    }

    public static class RetainFragment extends Fragment {
        ImageCache cache;

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // Keeps this fragment, and with it the cache, across activity recreation.
            setRetainInstance(true);
        }
    }

    /** Makes the disk folder; after close, takes it into use again. */
    public synchronized void initDiskCache() {
        // Reads the folder from params again, because close set this field to null.
        diskCacheDir = params.diskCacheDir;
        if (diskCacheDir != null) {
            diskCacheDir.mkdirs();
        }
    }

    public Bitmap getBitmapFromMemCache(String url) {
        return memoryCache.get(url);
    }

    public synchronized Bitmap getBitmapFromDiskCache(String url) {
        File file = diskFile(url);
        return file != null && file.exists() ? BitmapFactory.decodeFile(file.getPath()) : null;
    }

    public void addBitmapToCache(String url, Bitmap bitmap) {
        memoryCache.put(url, bitmap);
        writeToDisk(url, bitmap);
    }

    private synchronized void writeToDisk(String url, Bitmap bitmap) {
        File file = diskFile(url);
        // An existing file is kept as it is, so each url is written only once. A null file means
        // the cache is closed or the name could not be made.
        if (file == null || file.exists()) {
            return;
        }
        FileOutputStream out = null;
        try {
            out = new FileOutputStream(file);
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        } catch (Exception e) {
            HFLogger.e(TAG, "cannot write " + file + ": " + e);
        } finally {
            HFIOUtils.safeClose(out);
        }
    }

    private File diskFile(String url) {
        if (diskCacheDir == null) {
            return null;
        }
        try {
            byte[] md5 = MessageDigest.getInstance("MD5").digest(url.getBytes("UTF-8"));
            // The 16 digest bytes as 32 lower-case hex digits, zero-padded so that leading zero
            // bytes are kept.
            return new File(diskCacheDir, String.format("%032x", new BigInteger(1, md5)));
        } catch (Exception e) {
            return null;
        }
    }

    /** Empties the memory cache and the disk folder. */
    public synchronized void clearCache() {
        memoryCache.evictAll();
        if (diskCacheDir != null) {
            HFFileUtils.delete(diskCacheDir.getPath());
            // Made again right away so that later writes have a folder to go to.
            diskCacheDir.mkdirs();
        }
    }

    /** Writes to disk every bitmap of the memory cache that is not there yet. */
    public void flush() {
        // snapshot copies the entries, so puts and evictions from other threads do not disturb the
        // loop.
        for (Map.Entry<String, Bitmap> entry : memoryCache.snapshot().entrySet()) {
            writeToDisk(entry.getKey(), entry.getValue());
        }
    }

    /** Flushes, then stops using the disk folder and the memory cache. */
    public synchronized void close() {
        // Must run before diskCacheDir is cleared, or writeToDisk would find no folder and drop
        // every bitmap.
        flush();
        diskCacheDir = null;
        memoryCache.evictAll();
    }
}
