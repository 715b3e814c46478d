/*
 * Loads bitmaps without blocking the caller, either into an ImageView or for an
 * ImageLoadingListener, checking the memory cache first, then the disk cache, and finally the
 * subclass hook processBitmap. For views, an AsyncDrawable that weakly references its
 * ImageViewLoadTask is set as the placeholder, so later calls can find, compare and cancel the
 * pending work for that view. Listener requests are not deduplicated, and their callbacks are
 * invoked from inside doInBackground. Cache setup and teardown are queued as CacheCommandTask
 * runs, and setPauseWork holds view tasks on pauseLock until it is released.
 */
package com.garnonia.hyperion.core.hfbitmapfun.util;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.TransitionDrawable;
import android.support.v4.app.FragmentManager;
import android.widget.ImageView;

import com.garnonia.hyperion.core.hflog.HFLogger;

import java.io.FileInputStream;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.util.concurrent.ExecutorService;

public abstract class ImageWorker {

    private ExecutorService imageExecutor;
    private ExecutorService listenerExecutor;
    private ThreadPoolManager threadPools;
    /**
     * Placeholder shown by each AsyncDrawable while a view load is pending; it is also reused as
     * the view background during the fade-in.
     */
    private Bitmap loadingImage;
    // closeCache sets it to null on a task thread: each use reads it once into a local
    private volatile ImageCache imageCache;
    private ImageCache.ImageCacheParams cacheParams;
    /**
     * When true, displayBitmap cross-fades from transparent over 200 ms instead of setting the
     * bitmap directly.
     */
    private boolean fadeIn = true;
    /**
     * Only view tasks check this, before the disk and processing steps and again in onPostExecute,
     * so setting it makes pending view loads skip work and drop their result.
     */
    private boolean exitTasksEarly = false;
    /**
     * Read and written under pauseLock; while it is true, view tasks wait at the start of
     * loadInBackground.
     */
    protected boolean pauseWork = false;
    private final Object pauseLock = new Object();
    protected Resources resources;

    /**
     * Resources are kept to build BitmapDrawables and to decode placeholder resources.
     */
    protected ImageWorker(Context context) {
        resources = context.getResources();
    }

    /**
     * A memory-cache hit is shown at once; otherwise a placeholder AsyncDrawable is set and an
     * ImageViewLoadTask is started, unless the view already has a pending task for an equal url. A
     * null url does nothing and leaves the view's current drawable.
     */
    public void loadImage(String url, ImageView imageView) {
        if (url == null) {
            return;
        }

        Bitmap bitmap = null;
        ImageCache cache = imageCache;

        if (cache != null) {
            bitmap = cache.getBitmapFromMemCache(url);
        }

        if (bitmap != null) {
            imageView.setImageBitmap(bitmap);
        } else if (cancelPotentialWork(url, imageView)) {
            ImageViewLoadTask task = new ImageViewLoadTask(imageView);
            AsyncDrawable asyncDrawable = new AsyncDrawable(resources, loadingImage, task);
            // The AsyncDrawable must be set before the task runs, because getAttachedImageView
            // only returns the view while its drawable points at this task.
            imageView.setImageDrawable(asyncDrawable);
            // Start task in a available thread pool
            threadPools = ThreadPoolManager.getInstance();
            // The pools are initialised the first time no image executor exists; if getInstance
            // returns null, the task never starts and the placeholder stays.
            if (threadPools != null && null == threadPools.getImageExecutor()) {
                threadPools.init();
            }
            if (threadPools != null) {
                imageExecutor = threadPools.getImageExecutor();
                task.executeOnExecutor(imageExecutor, url);
            }
        }
    }

    /**
     * A null url reports failure at once. A memory hit still goes through a CachedBitmapTask so
     * the listener also receives a stream from openInputStream, and a miss runs a ListenerLoadTask
     * on the listener executor.
     */
    public void loadImage(String url, ImageLoadingListener listener) {
        Bitmap bitmap = null;

        if (url == null) {
            listener.onLoadingFailed(url, null);
            return;
        }

        ImageCache cache = imageCache;
        if (cache != null) {
            bitmap = cache.getBitmapFromMemCache(url);
        }

        if (bitmap != null) {
            new CachedBitmapTask(bitmap, listener).execute(url);
        } else {
            ListenerLoadTask task = new ListenerLoadTask(listener);
            // Start task in a available thread pool
            threadPools = ThreadPoolManager.getInstance();
            // Initialisation is triggered by a missing image executor, and the listener executor
            // is then taken from the same pool manager.
            if (threadPools != null && null == threadPools.getImageExecutor()) {
                threadPools.init();
            }
            listenerExecutor = threadPools.getListenerExecutor();
            task.executeOnExecutor(listenerExecutor, url);
        }
    }

    /**
     * Loads for listener requests: disk cache, then processBitmap, then writes to the cache and
     * notifies the listener before returning.
     */
    private class ListenerLoadTask extends AsyncWorkTask {
        private Object imageKey;
        private ImageLoadingListener listener;

        public ListenerLoadTask(ImageLoadingListener listener) {
            super();
            this.listener = listener;
        }

        @Override
        protected Object doInBackground(Object[] params) {
            return loadInBackground(params);
        }

        protected Bitmap loadInBackground(Object... params) {

            imageKey = params[0];
            String url = String.valueOf(imageKey);

            HFLogger.d("ImageWorker", "doInBackground - image url: " + url);

            Bitmap loadBitmap = null;
            ImageCache cache = imageCache;

            if (cache != null) {
                loadBitmap = cache.getBitmapFromDiskCache(url);
            }

            if (loadBitmap == null) {
                loadBitmap = processBitmap(params[0]);
            }

            // Any bitmap found is written back through addBitmapToCache, including one that was
            // just read from disk.
            if (loadBitmap != null && null != cache) {
                cache.addBitmapToCache(url, loadBitmap);
            }
            if (loadBitmap != null) {
                HFLogger.i("ImageWorker", "Bitmap found in doInBackground");
            }

            if (loadBitmap != null) {
                // The stream is cast to FileInputStream, so openInputStream must return that type
                // or null here, or the cast throws ClassCastException.
                FileInputStream fis = (FileInputStream) openInputStream(url);
                // On success, onLoadingComplete is called first and onLoadingCompleteWithStream
                // second, both on the task's thread.
                listener.onLoadingComplete(url, loadBitmap);
                listener.onLoadingCompleteWithStream(url, loadBitmap, fis);
            } else {
                listener.onLoadingFailed(url, null);
            }
            return loadBitmap;
        }
    }

    /**
     * Delivers a bitmap already found in memory, together with a stream opened for the same key,
     * from doInBackground.
     */
    private class CachedBitmapTask extends AsyncWorkTask {
        Bitmap bitmap;
        FileInputStream stream;
        Object imageKey;
        ImageLoadingListener listener;

        public CachedBitmapTask(Bitmap bitmap, ImageLoadingListener listener) {
            super();
            this.bitmap = bitmap;
            this.listener = listener;
        }

        @Override
        protected Object doInBackground(Object[] params) {
            return deliverCached(params);
        }

        protected Void deliverCached(Object... params) {
            this.imageKey = params[0];
            String url = String.valueOf(imageKey);
            stream = (FileInputStream) openInputStream(imageKey);
            listener.onLoadingComplete(url, bitmap);
            listener.onLoadingCompleteWithStream(url, bitmap, stream);
            return null;
        }

    }

    public void setLoadingImage(Bitmap bitmap) {
        loadingImage = bitmap;
    }

    /**
     * The resource is decoded once, here, and the same Bitmap is reused for every later
     * placeholder.
     */
    public void setLoadingImage(int resId) {
        loadingImage = BitmapFactory.decodeResource(resources, resId);
    }

    /**
     * The cache is found or created through the FragmentManager, then an INIT command runs
     * initDiskCache on a task rather than on the caller's thread.
     */
    public void addImageCache(FragmentManager fragmentManager, ImageCache.ImageCacheParams cacheParams) {
        this.cacheParams = cacheParams;
        setImageCache(ImageCache.findOrCreateCache(fragmentManager, this.cacheParams));
        new CacheCommandTask().execute(CacheCommandTask.INIT);
    }

    /**
     * Same sequence as above, but a new ImageCache is built that is not tied to any fragment.
     */
    public void addImageCache(ImageCache.ImageCacheParams cacheParams) {
        this.cacheParams = cacheParams;
        setImageCache(new ImageCache(this.cacheParams));
        new CacheCommandTask().execute(CacheCommandTask.INIT);
    }

    public void setImageCache(ImageCache imageCache) {
        this.imageCache = imageCache;
    }

    public void setImageFadeIn(boolean fadeIn) {
        this.fadeIn = fadeIn;
    }

    public void setExitTasksEarly(boolean exitTasksEarly) {
        this.exitTasksEarly = exitTasksEarly;
    }

    /**
     * Cancels the task behind the view's current AsyncDrawable, if there is one; the placeholder
     * stays in place.
     */
    public static void cancelWork(ImageView imageView) {
        final ImageViewLoadTask task = getWorkerTask(imageView);
        if (task != null) {
            task.cancel(true);
        }
    }

    /**
     * Returns false only when the view's pending task already has an equal key, so the caller need
     * not start another. Example: a view loading "a" asked for "a" returns false, while asked for
     * "b" it cancels the old task and returns true.
     */
    public static boolean cancelPotentialWork(Object data, ImageView imageView) {
        boolean result = true;
        final ImageViewLoadTask task = getWorkerTask(imageView);

        if (task != null) {
            // The key is set only when loadInBackground starts, so a queued task has a null key
            // here and is always cancelled.
            final Object bitmapData = task.imageKey;
            if (bitmapData == null || !bitmapData.equals(data)) {
                task.cancel(true);
            } else {
                result = false;
            }
        }
        return result;
    }

    /**
     * Returns null for a null view, for a drawable that is not an AsyncDrawable, or once the weak
     * task reference has been cleared.
     */
    private static ImageViewLoadTask getWorkerTask(ImageView imageView) {
        if (imageView != null) {
            final Drawable drawable = imageView.getDrawable();
            if (drawable instanceof AsyncDrawable) {
                final AsyncDrawable asyncDrawable = (AsyncDrawable) drawable;
                return asyncDrawable.getTask();
            }
        }
        return null;
    }

    private class ImageViewLoadTask extends AsyncWorkTask {
        private Object imageKey;
        /**
         * A weak reference, so a pending load does not keep a discarded view alive.
         */
        private final WeakReference<ImageView> imageViewRef;

        public ImageViewLoadTask(ImageView imageView) {
            super();
            imageViewRef = new WeakReference<ImageView>(imageView);
        }

        @Override
        protected Object doInBackground(Object[] params) {
            return loadInBackground(params);
        }

        /**
         * Bridges the untyped callback to the Bitmap overload below.
         */
        @Override
        protected void onPostExecute(Object result) {
            onPostExecute((Bitmap) result);
        }

        @Override
        protected void onCancelled(Object result) {
            onCancelled((Bitmap) result);
        }

        protected Bitmap loadInBackground(Object... params) {
            imageKey = params[0];
            String url = String.valueOf(imageKey);
            Bitmap loadBitmap = null;

            HFLogger.d("ImageWorker", "doInBackground - image url: " + url);

            // The task waits while paused; onCancelled's notifyAll wakes it so that a cancelled
            // task leaves the loop.
            synchronized (pauseLock) {
                while (pauseWork && !isCancelled()) {
                    try {
                        pauseLock.wait();
                    } catch (InterruptedException e) {
                    }
                }
            }

            ImageCache cache = imageCache;
            // Each stage is skipped once the task is cancelled, the view has moved to another task
            // or been collected, or exitTasksEarly is set.
            if (cache != null && !isCancelled() && getAttachedImageView() != null && !exitTasksEarly) {
                loadBitmap = cache.getBitmapFromDiskCache(url);
            }

            if (loadBitmap == null && !isCancelled() && getAttachedImageView() != null && !exitTasksEarly) {
                loadBitmap = processBitmap(params[0]);
            }

            if (loadBitmap != null && null != cache) {
                cache.addBitmapToCache(url, loadBitmap);
            }

            return loadBitmap;
        }

        /**
         * The result is dropped if the task was cancelled or exitTasksEarly is set, and it is
         * shown only if the view still points at this task, so a recycled view never gets a stale
         * image.
         */
        protected void onPostExecute(Bitmap value) {

            if (isCancelled() || exitTasksEarly) {
                value = null;
            }

            final ImageView imageView = getAttachedImageView();
            if (value != null && imageView != null) {
                displayBitmap(imageView, value);
            }
        }

        /**
         * Wakes threads waiting on pauseLock so that a cancelled task blocked in loadInBackground
         * can finish.
         */
        protected void onCancelled(Bitmap value) {
            super.onCancelled(value);

            synchronized (pauseLock) {
                pauseLock.notifyAll();
            }
        }

        /**
         * Returns the view only while its current drawable still references this task; otherwise
         * it returns null, which makes the load and display steps stop.
         */
        private ImageView getAttachedImageView() {
            final ImageView imageView = imageViewRef.get();
            final ImageViewLoadTask task = getWorkerTask(imageView);

            if (this == task) {
                return imageView;
            } else {
                return null;
            }
        }
    }

    /**
     * Placeholder drawable that shows loadingImage while holding a weak link back to the task that
     * will replace it.
     */
    private static class AsyncDrawable extends BitmapDrawable {
        private final WeakReference<ImageViewLoadTask> taskRef;

        public AsyncDrawable(Resources res, Bitmap bitmap, ImageViewLoadTask task) {
            super(res, bitmap);
            taskRef = new WeakReference<ImageViewLoadTask>(task);
        }

        public ImageViewLoadTask getTask() {
            return taskRef.get();
        }
    }

    /**
     * For the fade, the bitmap grows in over transparency while loadingImage, set as the
     * background, shows through for the 200 ms transition.
     */
    private void displayBitmap(ImageView imageView, Bitmap value) {
        if (fadeIn) {
            final TransitionDrawable drawable = new TransitionDrawable(new Drawable[]{
                    new ColorDrawable(Color.TRANSPARENT),
                    new BitmapDrawable(resources, value)});

            imageView.setBackgroundDrawable(new BitmapDrawable(resources, loadingImage));
            imageView.setImageDrawable(drawable);

            drawable.startTransition(200);
        } else {
            imageView.setImageBitmap(value);
        }
    }

    /**
     * Subclass hook that produces a bitmap on the task thread when neither cache has one; a null
     * return means failure.
     */
    protected abstract Bitmap processBitmap(Object data);

    /**
     * Subclass hook; both listener tasks cast its result to FileInputStream.
     */
    protected abstract InputStream openInputStream(Object data);

    /**
     * Unpausing wakes every waiting view task; pausing affects only tasks that have not yet passed
     * the wait loop.
     */
    public void setPauseWork(boolean pauseWork) {
        synchronized (pauseLock) {
            this.pauseWork = pauseWork;
            if (!this.pauseWork) {
                pauseLock.notifyAll();
            }
        }
    }

    protected void initDiskCache() {
        if (imageCache != null) {
            imageCache.initDiskCache();
        }
    }

    protected void clearImageCache() {
        if (imageCache != null) {
            imageCache.clearCache();
        }
    }

    protected void flushImageCache() {
        if (imageCache != null) {
            imageCache.flush();
        }
    }

    /**
     * After closing, the field is nulled so later loads skip both cache tiers.
     */
    protected void closeImageCache() {
        if (imageCache != null) {
            imageCache.close();
            imageCache = null;
        }
    }

    /**
     * The public cache operations each queue one CacheCommandTask instead of touching the cache
     * directly.
     */
    public void clearCache() {
        new CacheCommandTask().execute(CacheCommandTask.CLEAR);
    }

    public void flushCache() {
        new CacheCommandTask().execute(CacheCommandTask.FLUSH);
    }

    public void closeCache() {
        new CacheCommandTask().execute(CacheCommandTask.CLOSE);
    }

    /**
     * Runs one cache operation per execution, chosen by an Integer code; any code other than the
     * four below does nothing.
     */
    protected class CacheCommandTask extends AsyncWorkTask {
        final static int CLEAR = 0;
        final static int INIT = 1;
        final static int FLUSH = 2;
        final static int CLOSE = 3;

        @Override
        protected Object doInBackground(Object[] params) {
            return runCommand(params);
        }

        protected Void runCommand(Object... params) {
            // params[0] must be a non-null Integer, and the int constants are autoboxed when
            // passed to execute.
            switch ((Integer) params[0]) {
                case CLEAR:
                    clearImageCache();
                    break;
                case INIT:
                    initDiskCache();
                    break;
                case FLUSH:
                    flushImageCache();
                    break;
                case CLOSE:
                    closeImageCache();
                    break;
            }
            return null;
        }

    }

}
