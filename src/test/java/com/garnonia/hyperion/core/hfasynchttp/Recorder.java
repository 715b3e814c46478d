/*
 * Keeps the last values an asynchronous request reported, for a test thread that polls them from
 * outside the callback thread.
 */
package com.garnonia.hyperion.core.hfasynchttp;

import com.garnonia.hyperion.core.hfasynchttp.http.HFProgressCallback;

import java.util.List;
import java.util.Map;

/** Records what an asynchronous request reports. */
public class Recorder extends HFProgressCallback {
    /**
     * Set last in each final callback. Once a reader sees it true, the volatile writes made before
     * it are visible too.
     */
    public volatile boolean done;
    public volatile boolean failed;
    public volatile String content;
    public volatile Map<String, List<String>> headers;
    public volatile int status;
    /**
     * Stays -1 until the first progress report, so a test can tell that none came.
     */
    public volatile long progress = -1;
    public volatile long total = -1;

    @Override
    public void onSuccess(String content, Map<String, List<String>> headers, int statusCode) {
        this.content = content;
        this.headers = headers;
        this.status = statusCode;
        done = true;
    }

    @Override
    public void onFail(String errorText, Map<String, List<String>> headers, int errorNo) {
        // A failure keeps its text in content and its error number in status; its headers are
        // dropped.
        this.content = errorText;
        this.status = errorNo;
        failed = true;
        done = true;
    }

    @Override
    public void onProgress(long progress, long total) {
        this.progress = progress;
        this.total = total;
    }
}
