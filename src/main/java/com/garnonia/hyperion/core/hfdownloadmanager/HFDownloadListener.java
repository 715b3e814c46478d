/*
 * Hears one file download: progress as bytes received against the total, then success with the
 * file or failure with its error.
 */
package com.garnonia.hyperion.core.hfdownloadmanager;

import java.io.File;
import java.util.List;
import java.util.Map;

public interface HFDownloadListener {
    void onSuccess(int statusCode, Map<String, List<String>> headers, File file);

    void onFailure(int statusCode, Map<String, List<String>> headers, Throwable error, File file);

    void onProgress(long bytesReceived, long totalBytes);
}
