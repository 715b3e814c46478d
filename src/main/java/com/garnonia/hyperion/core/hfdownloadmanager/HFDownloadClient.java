/*
 * Sends every download through one static HFHttpClient, so cancelling by URL or cancelling all
 * reaches requests started here. download is synchronized because it sets timeouts on that shared
 * client before starting. Only positive values change a timeout, so a caller passing -1 keeps
 * whatever the previous download set. downloadSync blocks and writes the whole body to a file.
 */
package com.garnonia.hyperion.core.hfdownloadmanager;

import com.garnonia.hyperion.core.hfasynchttp.http.HFHttpClient;
import com.garnonia.hyperion.core.hfasynchttp.http.HFProgressCallback;
import com.garnonia.hyperion.core.hfasynchttp.http.HFRequestParam;
import com.garnonia.hyperion.core.hfasynchttp.http.HFSyncResponse;
import com.garnonia.hyperion.core.hfutils.HFIOUtils;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Downloads through one shared HFHttpClient, so that a cancel finds the running request.
 */
public class HFDownloadClient {

    private static final int MAX_CONNECTIONS = 3;
    private static final HFHttpClient client = new HFHttpClient();

    public static int getMaxConnections() {
        return MAX_CONNECTIONS;
    }

    static synchronized void download(String url, HFRequestParam param, long timeout, long connectTimeout,
                                      HFProgressCallback callback) {
        if (timeout > 0) {
            client.setTimeOut(timeout);
        }
        if (connectTimeout > 0) {
            client.setConnectTimeout(connectTimeout);
        }
        client.download(url, param, callback);
    }

    public static void downloadSync(String url, File to) throws Exception {
        HFSyncResponse response = client.syncDownload(url, null, HFHttpClient.RESPONSE_TYPE.STREAM);
        if (response == null || !response.getSuccess()) {
            // No response at all reports -1; otherwise the failing response's status code is used.
            throw new HFDownloadException(response == null ? -1 : response.getStatusCode());
        }
        FileOutputStream out = new FileOutputStream(to);
        try {
            // The whole body is read into memory before it is written, so a large file needs that
            // much heap.
            out.write(HFIOUtils.readAllBytesAndClose(response.getContentByStream()));
        } finally {
            HFIOUtils.safeClose(out);
        }
    }

    public static void cancelRequestByUrl(String url, boolean mayInterruptIfRunning) {
        client.cancelByUrl(url, mayInterruptIfRunning);
    }

    public static void cancelAllRequests(boolean mayInterruptIfRunning) {
        client.cancelAll();
    }
}
