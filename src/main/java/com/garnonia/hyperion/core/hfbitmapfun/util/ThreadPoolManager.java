/*
 * Keeps two fixed-size pools, of 3 and 2 threads, in one process-wide instance. init must run
 * before the getters, which return null until then. A second init keeps the existing pools, and
 * since all three methods lock the same instance, a getter never sees one pool set without the
 * other.
 */
package com.garnonia.hyperion.core.hfbitmapfun.util;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The thread pools of the image loader: one for loads into views, one for loads to listeners.
 */
public class ThreadPoolManager {

    private static final int IMAGE_THREADS = 3;
    private static final int LISTENER_THREADS = 2;
    private static final ThreadPoolManager instance = new ThreadPoolManager();

    private ExecutorService imageExecutor;
    private ExecutorService listenerExecutor;

    public static ThreadPoolManager getInstance() {
        return instance;
    }

    public synchronized void init() {
        if (imageExecutor == null) {
            imageExecutor = Executors.newFixedThreadPool(IMAGE_THREADS);
            listenerExecutor = Executors.newFixedThreadPool(LISTENER_THREADS);
        }
    }

    public synchronized ExecutorService getImageExecutor() {
        return imageExecutor;
    }

    public synchronized ExecutorService getListenerExecutor() {
        return listenerExecutor;
    }
}
