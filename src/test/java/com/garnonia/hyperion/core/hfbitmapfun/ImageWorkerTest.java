/*
 * Tests ImageWorker through a subclass whose processBitmap draws an 8x8 bitmap in a colour derived
 * from the request's data, so a shown pixel tells which request produced it. The same subclass is
 * its own loading listener and records every callback. processed lists what actually had to be
 * drawn, which separates fresh work from cache hits. The tests cover pausing and replacing a
 * view's request, the memory and disk caches with their flush, clear and close commands, and a
 * cache kept by a retained fragment.
 */
package com.garnonia.hyperion.core.hfbitmapfun;

import static com.garnonia.hyperion.core.LoopbackServer.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.TransitionDrawable;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;
import android.widget.ImageView;

import com.garnonia.hyperion.core.hfbitmapfun.util.ImageCache;
import com.garnonia.hyperion.core.hfbitmapfun.util.ImageLoadingListener;
import com.garnonia.hyperion.core.hfbitmapfun.util.ImageWorker;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

@RunWith(RobolectricTestRunner.class)
public class ImageWorkerTest {

    private final Context context = RuntimeEnvironment.getApplication();

    /** A caller's worker: each url gives a bitmap of its own colour. */
    static class Worker extends ImageWorker implements ImageLoadingListener {
        /**
         * Copy-on-write lists, since worker threads add to them while the test reads.
         */
        final List<Object> processed = new CopyOnWriteArrayList<>();
        final List<String> heard = new CopyOnWriteArrayList<>();

        Worker(Context context) {
            super(context);
            // With no fade, a loaded bitmap is set as a plain BitmapDrawable that shownColor can
            // read. Tests that want the fade turn it back on.
            setImageFadeIn(false);
        }

        @Override
        protected Bitmap processBitmap(Object data) {
            processed.add(data);
            Bitmap bitmap = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
            bitmap.eraseColor(color(data));
            return bitmap;
        }

        @Override
        protected InputStream openInputStream(Object data) {
            try {
                // An empty temporary file, so stream callbacks get a non-null stream.
                return new FileInputStream(File.createTempFile("img", ".png"));
            } catch (Exception e) {
                return null;
            }
        }

        @Override
        public void onLoadingComplete(String url, Bitmap bitmap) {
            // Records whether the bitmap's colour matches the url it was loaded for.
            heard.add("complete " + url + " " + (bitmap.getPixel(0, 0) == color(url)));
        }

        @Override
        public void onLoadingCompleteWithStream(String url, Bitmap bitmap, FileInputStream stream) {
            heard.add("stream " + url + " " + (stream != null));
        }

        @Override
        public void onLoadingFailed(String url, String reason) {
            heard.add("failed " + url);
        }
    }

    static int color(Object url) {
        // & binds before |, so the hash's low 24 bits get full alpha. A null url hashes as "null".
        return 0xFF000000 | String.valueOf(url).hashCode() & 0xFFFFFF;
    }

    private static int shownColor(ImageView view) {
        Bitmap bitmap = ((BitmapDrawable) view.getDrawable()).getBitmap();
        // Gives 0 when the drawable holds no bitmap.
        return bitmap == null ? 0 : bitmap.getPixel(0, 0);
    }

    @Test
    public void viewShowsLoadingImageThenBitmapOfItsLatestUrl() throws Exception {
        Worker worker = new Worker(context);
        Bitmap loading = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
        loading.eraseColor(Color.GRAY);
        worker.setLoadingImage(loading);
        worker.setImageFadeIn(true);
        ImageView view = new ImageView(context);

        // While paused, both loads wait, and the view shows the loading image at once.
        worker.setPauseWork(true);
        worker.loadImage("first", view);
        worker.loadImage("second", view);
        assertSame(loading, ((BitmapDrawable) view.getDrawable()).getBitmap());
        Thread.sleep(200);
        // After 200 ms nothing has been drawn, which shows the pause holds.
        assertTrue(worker.processed.isEmpty());

        worker.setPauseWork(false);
        // With fade-in on, the result arrives as a transition whose second layer is the new
        // bitmap.
        await(() -> view.getDrawable() instanceof TransitionDrawable);
        Drawable shown = ((TransitionDrawable) view.getDrawable()).getDrawable(1);
        assertEquals(color("second"), ((BitmapDrawable) shown).getBitmap().getPixel(0, 0));
        // Only the view's latest url is drawn; "first" was replaced before any work ran.
        assertEquals("[second]", worker.processed.toString());
    }

    @Test
    public void memoryThenDiskCacheServeRepeatedLoadsAndCommandsActOnThem() throws Exception {
        ImageCache.ImageCacheParams params = new ImageCache.ImageCacheParams(context, "images");
        Worker first = new Worker(context);
        first.addImageCache(params);
        ImageView view = new ImageView(context);
        first.loadImage("u", view);
        await(() -> shownColor(view) == color("u"));
        // Flushing writes the memory entry to disk, and the test waits for one file in the cache
        // folder.
        first.flushCache();
        await(() -> params.diskCacheDir.list().length == 1);

        ImageView again = new ImageView(context);
        first.loadImage("u", again);
        // Checked without waiting: a memory hit is shown during loadImage, and nothing is drawn
        // again.
        assertEquals(color("u"), shownColor(again));
        assertEquals(1, first.processed.size());

        Worker second = new Worker(context);
        second.addImageCache(params);
        // A second worker on the same cache params, using itself as listener, gets the bitmap and
        // then a stream, and draws nothing.
        second.loadImage("u", second);
        await(() -> second.heard.size() == 2);
        assertEquals("[complete u true, stream u true]", second.heard.toString());
        assertTrue(second.processed.isEmpty());
        second.loadImage(null, second);
        // A null url fails at once, with no waiting.
        assertEquals("failed null", second.heard.get(2));

        second.clearCache();
        // Clearing empties the disk folder, so the next load draws the image afresh.
        await(() -> params.diskCacheDir.list() != null && params.diskCacheDir.list().length == 0);
        second.loadImage("u", second);
        await(() -> second.processed.size() == 1);

        second.closeCache();
        // Loads again on each poll until one is drawn anew after the cache is closed.
        await(() -> {
            second.loadImage("u", second);
            Thread.sleep(20);
            return second.processed.size() > 1;
        });
    }

    @Test
    public void retainedFragmentKeepsCacheForActivity() throws Exception {
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        ImageCache.ImageCacheParams params = new ImageCache.ImageCacheParams(context, "retained");
        ImageCache cache = ImageCache.findOrCreateCache(activity.getSupportFragmentManager(), params);
        // Idling commits the fragment transaction, so the second lookup finds the same retained
        // cache.
        shadowOf(Looper.getMainLooper()).idle();
        assertSame(cache, ImageCache.findOrCreateCache(activity.getSupportFragmentManager(), params));

        Worker worker = new Worker(context);
        worker.addImageCache(activity.getSupportFragmentManager(), params);
        Bitmap bitmap = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888);
        cache.addBitmapToCache("kept", bitmap);
        ImageView view = new ImageView(context);
        worker.loadImage("kept", view);
        // A bitmap put straight into the shared cache is shown at once by the worker using that
        // cache.
        assertSame(bitmap, ((BitmapDrawable) view.getDrawable()).getBitmap());
    }
}
