/*
 * execute deletes the target, makes its folder and starts the download through HFDownloadClient.
 * The wrapping listener updates progress, success and done before passing each event on. The retry
 * check and finish both read the manager's task list. finish, under the manager's lock, frees one
 * connection and marks the manager all done, all success only if every listed task succeeded,
 * before asking it to pick the next task.
 */
package com.garnonia.hyperion.core.hfdownloadmanager;

import com.garnonia.hyperion.core.hfasynchttp.http.HFRequestParam;
import com.garnonia.hyperion.core.hflog.HFLogger;

import java.io.File;
import java.util.List;
import java.util.Map;

/**
 * One download that HFDownloadTaskManager queues: each try starts on an empty file, a failure is
 * tried again up to maxRetries, then the listener hears the result and the manager starts the
 * next queued task.
 */
public class HFDownloadTask {
    private static final String TAG = HFDownloadTask.class.getSimpleName();

    private final String taskId;
    private final String url;
    private final String finalFilePath;
    private final HFRequestParam param;
    private final HFDownloadListener listener;
    /**
     * -1 keeps the shared client's current timeout, since HFDownloadClient applies only positive
     * values.
     */
    private long timeout = -1;
    private long connectTimeout = -1;
    /**
     * Defaults to 0, so without setMaxRetries the first failure is reported at once.
     */
    private int maxRetries;
    /**
     * Never reset here, so later calls to execute share the same retry budget.
     */
    private int retries;
    /**
     * 0 to 100; it stays unchanged while the total is unknown, which is 0 or less.
     */
    private volatile int progress;
    private volatile boolean done;
    private volatile boolean success;

    public HFDownloadTask(String taskId, String url, String finalFilePath, HFRequestParam param,
                          HFDownloadListener listener) {
        this.taskId = taskId;
        this.url = url;
        this.finalFilePath = finalFilePath;
        // A missing param becomes an empty one, because execute adds the target file to it.
        this.param = param != null ? param : new HFRequestParam();
        this.listener = listener;
    }

    public String getTaskId() {
        return taskId;
    }

    public String getUrl() {
        return url;
    }

    public String getFinalFilePath() {
        return finalFilePath;
    }

    public int getProgress() {
        return progress;
    }

    public boolean isDone() {
        return done;
    }

    public boolean isSuccess() {
        return success;
    }

    public void setTimeout(long timeout) {
        this.timeout = timeout;
    }

    public void setConnectTimeout(long connectTimeout) {
        this.connectTimeout = connectTimeout;
    }

    public void setMaxRetries(int maxRetries) {
        this.maxRetries = maxRetries;
    }

    public void execute() {
        final File file = new File(finalFilePath);
        // Each try starts from no file, so a partly written file from a failed try is not kept.
        file.delete();
        File folder = file.getParentFile();
        if (folder != null) {
            folder.mkdirs();
        }
        // Cleared on each start, so finish counts a task that runs again after ending as not done.
        done = false;
        param.addDownloadFile(file);
        HFDownloadClient.download(url, param, timeout, connectTimeout, new HFFileAsyncHttpResponseHandler(new HFDownloadListener() {
            @Override
            public void onSuccess(int statusCode, Map<String, List<String>> headers, File downloaded) {
                // Set before the listener runs, so a listener reading getProgress, isSuccess or
                // isDone already sees the final state.
                progress = 100;
                success = true;
                done = true;
                listener.onSuccess(statusCode, headers, downloaded);
                finish();
            }

            @Override
            public void onFailure(int statusCode, Map<String, List<String>> headers, Throwable error, File downloaded) {
                // A cancelled task is no longer in the manager's list and is not tried again.
                if (retries < maxRetries && HFDownloadTaskManager.getInstance().getTaskList().contains(HFDownloadTask.this)) {
                    // Example: with maxRetries 3, a download that keeps failing starts 4 times in
                    // all, and the listener hears only the fourth failure.
                    retries++;
                    HFLogger.i(TAG, "retry " + retries + " of " + taskId);
                    // A retry keeps the same connection slot: finish is not called, so the
                    // manager's connection count stays unchanged.
                    execute();
                    return;
                }
                // success stays false, so this task makes the manager's allSuccess false once all
                // are done.
                done = true;
                listener.onFailure(statusCode, headers, error, downloaded);
                finish();
            }

            @Override
            public void onProgress(long bytesReceived, long totalBytes) {
                if (totalBytes > 0) {
                    // Example: 512 of 2048 bytes gives 25; multiplying before dividing keeps
                    // integer division from giving 0.
                    progress = (int) (bytesReceived * 100 / totalBytes);
                }
                listener.onProgress(bytesReceived, totalBytes);
            }
        }, file));
    }

    /**
     * Runs once per final outcome, never for a failure that is retried.
     */
    private void finish() {
        HFDownloadTaskManager manager = HFDownloadTaskManager.getInstance();
        synchronized (manager) {
            // Frees the slot this task held, so pick can start another queued task.
            manager.setConnNum(manager.getConnNum() - 1);
            boolean allDone = true;
            boolean allSuccess = true;
            for (HFDownloadTask task : manager.getTaskList()) {
                // Any listed task still running or not yet started keeps allDone false, so the
                // manager's flags change only when the last listed task ends.
                allDone &= task.isDone();
                allSuccess &= task.isSuccess();
            }
            if (allDone) {
                manager.setAllDone(true);
                manager.setAllSuccess(allSuccess);
            }
        }
        // pick is called after the lock on the manager is released.
        manager.pick();
    }
}
