/*
 * Formats one log entry as a timestamped, tagged line and appends it in UTF-8 to the given file
 * when run. run filters out incomplete entries and builds the line. write opens the file in append
 * mode only while HFDeviceUtils.sdAvailible() reports true, so each instance adds at most one
 * line.
 */
package com.garnonia.hyperion.core.hflog;

import android.content.Context;
import android.text.TextUtils;

import com.garnonia.hyperion.core.hfutils.HFDeviceUtils;
import com.garnonia.hyperion.core.hfutils.HFIOUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

class FileLogWriter implements Runnable {

    private Context context;
    private String tag;
    private String message;
    private File file = null;

    public FileLogWriter(Context context, File file, String tag, String message) {
        this.context = context;
        this.file = file;
        this.tag = tag;
        this.message = message;
    }

    @Override
    public void run() {
        // A null context, or a null or empty tag or message, drops the entry with no output.
        if (context != null && !TextUtils.isEmpty(message) && !TextUtils.isEmpty(tag)) {
            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
            String nowTime = dateFormat.format(new Date(System.currentTimeMillis()));
            StringBuilder logBuilder = new StringBuilder();
            // Tag Net and message ok yield '<time> [Net]ok', with no space after the bracket.
            logBuilder.append(nowTime).append(" [").append(tag).append("]").append(message);
            write(logBuilder.toString());
        }
    }

    // Appends the line to the log file when external storage is available.
    void write(String msg) {
        if (HFDeviceUtils.sdAvailible()) {
            FileOutputStream fos = null;
            OutputStreamWriter osw = null;
            try {
                // Append mode adds to existing content; a missing parent directory makes this
                // throw, and the catch discards it.
                fos = new FileOutputStream(file, true);
                osw = new OutputStreamWriter(fos, "utf-8");
                osw.write(withNewline(msg));
                osw.flush();
                fos.flush();
                fos.close();
                osw.close();
            } catch (Exception ignore) {
                // ignored
            } finally {
                // Closing again here releases the streams when a write step threw.
                HFIOUtils.safeClose(osw);
                HFIOUtils.safeClose(fos);
            }

        }
    }

    private String withNewline(String msg) {
        return msg + "\n";
    }
}
