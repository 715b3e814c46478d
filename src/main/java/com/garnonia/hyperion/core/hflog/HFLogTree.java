/*
 * Implements each LogTree method by mapping it to one android priority and calling log: v to
 * VERBOSE, i to INFO, d, json and xml to DEBUG, w to WARN, e to ERROR and wtf to ASSERT, with
 * DEFAULT_TAG for overloads that take no tag. log prints to logcat at once and, for a tree holding
 * a context, hands a FileLogWriter to the shared single thread, so file writes happen later but in
 * call order across all trees.
 */
package com.garnonia.hyperion.core.hflog;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The tree callers plant with HFLogger.plant: each call goes to android's log, and, for a tree
 * made with a Context, is also appended to the log file under the app's cache on one background
 * thread. The "line" argument of the interface is not used.
 */
public class HFLogTree implements LogTree {

    public static final String DEFAULT_TAG = "HFLogger";

    /**
     * Static, so all trees share one writer thread and their file records queue behind each other.
     */
    private static final ExecutorService fileWriter = Executors.newSingleThreadExecutor();
    private final Context context;

    /**
     * A tree made this way writes to logcat only.
     */
    public HFLogTree() {
        this(null);
    }

    public HFLogTree(Context context) {
        // Only the application context is kept, so a tree made from an Activity does not hold that
        // Activity.
        this.context = context == null ? null : context.getApplicationContext();
    }

    private void log(int priority, String tag, String message, Throwable throwable) {
        if (throwable != null) {
            // The stack trace follows the message after a newline; with no message, as from
            // e(Exception), it stands alone.
            message = (message == null ? "" : message + "\n") + Log.getStackTraceString(throwable);
        }
        // String.valueOf turns a null message into the text "null" for logcat; the file task still
        // receives the message as it was.
        Log.println(priority, tag, String.valueOf(message));
        if (context != null) {
            // The log path is asked for on each call, and the file record carries tag and message
            // but not the priority.
            File file = new File(LogFiles.getLogPath(context));
            fileWriter.execute(new FileLogWriter(context, file, tag, message));
        }
    }

    @Override
    public void v(String message) {
        log(Log.VERBOSE, DEFAULT_TAG, message, null);
    }

    @Override
    public void v(String tag, String message) {
        log(Log.VERBOSE, tag, message, null);
    }

    @Override
    public void v(String message, int line) {
        log(Log.VERBOSE, DEFAULT_TAG, message, null);
    }

    @Override
    public void v(String tag, String message, int line) {
        log(Log.VERBOSE, tag, message, null);
    }

    @Override
    public void i(String message) {
        log(Log.INFO, DEFAULT_TAG, message, null);
    }

    @Override
    public void i(String tag, String message) {
        log(Log.INFO, tag, message, null);
    }

    @Override
    public void i(String message, int line) {
        log(Log.INFO, DEFAULT_TAG, message, null);
    }

    @Override
    public void i(String tag, String message, int line) {
        log(Log.INFO, tag, message, null);
    }

    @Override
    public void d(String message) {
        log(Log.DEBUG, DEFAULT_TAG, message, null);
    }

    @Override
    public void d(String tag, String message) {
        log(Log.DEBUG, tag, message, null);
    }

    @Override
    public void d(String message, int line) {
        log(Log.DEBUG, DEFAULT_TAG, message, null);
    }

    @Override
    public void d(String tag, String message, int line) {
        log(Log.DEBUG, tag, message, null);
    }

    @Override
    public void w(String message) {
        log(Log.WARN, DEFAULT_TAG, message, null);
    }

    @Override
    public void w(String tag, String message) {
        log(Log.WARN, tag, message, null);
    }

    @Override
    public void w(String message, int line) {
        log(Log.WARN, DEFAULT_TAG, message, null);
    }

    @Override
    public void w(String tag, String message, int line) {
        log(Log.WARN, tag, message, null);
    }

    @Override
    public void e(String message) {
        log(Log.ERROR, DEFAULT_TAG, message, null);
    }

    @Override
    public void e(String tag, String message) {
        log(Log.ERROR, tag, message, null);
    }

    @Override
    public void e(String message, int line) {
        log(Log.ERROR, DEFAULT_TAG, message, null);
    }

    @Override
    public void e(String tag, String message, int line) {
        log(Log.ERROR, tag, message, null);
    }

    /**
     * No message is passed, so only the exception's stack trace is logged.
     */
    @Override
    public void e(Exception throwable) {
        log(Log.ERROR, DEFAULT_TAG, null, throwable);
    }

    @Override
    public void e(String message, Exception throwable) {
        log(Log.ERROR, DEFAULT_TAG, message, throwable);
    }

    @Override
    public void e(String tag, String message, Exception throwable, int line) {
        log(Log.ERROR, tag, message, throwable);
    }

    @Override
    public void wtf(String message) {
        log(Log.ASSERT, DEFAULT_TAG, message, null);
    }

    @Override
    public void wtf(String tag, String message) {
        log(Log.ASSERT, tag, message, null);
    }

    @Override
    public void wtf(String tag, String message, int line) {
        log(Log.ASSERT, tag, message, null);
    }

    @Override
    public void wtf(String message, int line) {
        log(Log.ASSERT, DEFAULT_TAG, message, null);
    }

    /**
     * JSON and XML text is logged as given at DEBUG, without reformatting.
     */
    @Override
    public void json(String json) {
        log(Log.DEBUG, DEFAULT_TAG, json, null);
    }

    @Override
    public void json(String tag, String json) {
        log(Log.DEBUG, tag, json, null);
    }

    @Override
    public void json(String tag, String json, int line) {
        log(Log.DEBUG, tag, json, null);
    }

    @Override
    public void xml(String xml) {
        log(Log.DEBUG, DEFAULT_TAG, xml, null);
    }

    @Override
    public void xml(String tag, String xml) {
        log(Log.DEBUG, tag, xml, null);
    }

    @Override
    public void xml(String xml, int line) {
        log(Log.DEBUG, DEFAULT_TAG, xml, null);
    }

    @Override
    public void xml(String tag, String xml, int line) {
        log(Log.DEBUG, tag, xml, null);
    }
}
