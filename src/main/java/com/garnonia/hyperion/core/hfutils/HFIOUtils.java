/*
 * Stream helpers: a close that swallows IOException, and a read of a stream to its end into a byte
 * array.
 */
package com.garnonia.hyperion.core.hfutils;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;

public class HFIOUtils {

    public static void safeClose(Closeable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (IOException ignore) {
                // ignored
            }
        }
    }

    public static byte[] readAllBytes(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        int len;
        // Reads in 4096-byte chunks until read returns -1; an empty stream gives an empty array.
        while ((len = in.read(buf)) != -1) {
            out.write(buf, 0, len);
        }
        return out.toByteArray();
    }

    public static byte[] readAllBytesAndClose(InputStream in) throws IOException {
        try {
            // The stream is closed even when reading throws.
            return readAllBytes(in);
        } finally {
            safeClose(in);
        }
    }
}
