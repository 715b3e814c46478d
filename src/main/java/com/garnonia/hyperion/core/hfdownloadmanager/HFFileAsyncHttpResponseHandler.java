/*
 * Adapts the HTTP layer's progress callbacks to an HFDownloadListener and attaches the destination
 * file to success and failure reports. Each callback forwards at once on the calling thread. The
 * response body text is ignored on success, and on failure the error text is wrapped in a plain
 * Throwable.
 */
package com.garnonia.hyperion.core.hfdownloadmanager;

import com.garnonia.hyperion.core.hfasynchttp.http.HFProgressCallback;

import java.io.File;
import java.util.List;
import java.util.Map;

public class HFFileAsyncHttpResponseHandler extends HFProgressCallback {
    private HFDownloadListener listener;
    private File file;

    public HFFileAsyncHttpResponseHandler(HFDownloadListener listener, File file) {
        this.listener = listener;
        this.file = file;
    }

    @Override
    public void onSuccess(String content, Map<String, List<String>> headers, int responseCode) {
        this.listener.onSuccess(responseCode, headers, this.file);
    }

    @Override
    public void onFail(String errorText, Map<String, List<String>> headers, int responseCode) {
        this.listener.onFailure(responseCode, headers, new Throwable(errorText), this.file);
    }

    @Override
    public void onProgress(long currentBytesProgress, long totalBytesProgress) {
        this.listener.onProgress(currentBytesProgress, totalBytesProgress);
    }
}
