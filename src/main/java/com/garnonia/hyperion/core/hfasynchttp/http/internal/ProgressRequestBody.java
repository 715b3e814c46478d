/*
 * Wraps another RequestBody so that every chunk it writes passes through a counting sink, which
 * reports the running byte total and the total length to an HFProgressCallback. Content type and
 * length are taken from the wrapped body; only writeTo adds behaviour.
 */
package com.garnonia.hyperion.core.hfasynchttp.http.internal;

import com.garnonia.hyperion.core.hfasynchttp.http.HFProgressCallback;

import java.io.IOException;

import okhttp3.MediaType;
import okhttp3.RequestBody;

import okio.Buffer;
import okio.BufferedSink;
import okio.ForwardingSink;
import okio.Okio;
import okio.Sink;

public class ProgressRequestBody extends RequestBody {
    private RequestBody requestBody;
    private HFProgressCallback progressCallback;

    public ProgressRequestBody(RequestBody requestBody, HFProgressCallback progressCallback) {
        this.progressCallback = progressCallback;
        this.requestBody = requestBody;
    }

    @Override
    public MediaType contentType() {
        return requestBody.contentType();
    }

    @Override
    public long contentLength() throws IOException {
        return requestBody.contentLength();
    }

    @Override
    public void writeTo(BufferedSink sink) throws IOException {
        // Each write, such as a retry, goes to its own connection's sink and counts from zero.
        BufferedSink bufferedSink = Okio.buffer(wrapSink(sink));
        requestBody.writeTo(bufferedSink);
        // flush pushes the last buffered bytes through the counting sink, so the final progress
        // update reaches the full count.
        bufferedSink.flush();

    }

    private Sink wrapSink(Sink sink) {
        return new ForwardingSink(sink) {
            // 当前写入字节数
            long bytesWritten = 0L;
            // 总字节长度，避免多次调用contentLength()方法
            long contentLength = 0L;
            @Override
            public void write(Buffer source, long byteCount) throws IOException {
                super.write(source, byteCount);
                // The length is fetched on the first write and cached. A length of -1 is kept as
                // -1, while 0 is fetched again on each write.
                if (contentLength == 0) {
                    contentLength = contentLength();
                }
                bytesWritten += byteCount;
                if (progressCallback != null) {
                    progressCallback.onProgress(bytesWritten, contentLength);
                }
            }
        };
    }


}
