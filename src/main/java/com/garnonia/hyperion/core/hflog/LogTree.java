/*
 * Declares the logging contract HFLogger broadcasts to: overloads for levels v, i, d, w, e and wtf
 * taking a message with an optional tag and int, JSON and XML variants, and error forms carrying
 * an Exception. It is package-private, so only classes in this package can implement it and be
 * planted.
 */
package com.garnonia.hyperion.core.hflog;

interface LogTree {

    void v(String message);

    void v(String tag, String message);

    /**
     * HFLogger passes its deep argument into this int unchanged; its meaning is left to each
     * implementation.
     */
    void v(String message, int line);

    void v(String tag, String message, int line);

    void i(String message);

    void i(String tag, String message);

    void i(String message, int line);

    void i(String tag, String message, int line);

    void d(String message);

    void d(String tag, String message);

    void d(String message, int line);

    void d(String tag, String message, int line);

    void w(String message);

    void w(String tag, String message);

    void w(String message, int line);

    void w(String tag, String message, int line);

    void e(String message);

    void e(String tag, String message);

    void e(String message, int line);

    void e(String tag, String message, int line);

    void e(Exception throwable);

    void e(String message, Exception throwable);

    void e(String tag, String message, Exception throwable, int line);

    void wtf(String message);

    void wtf(String tag, String message);

    void wtf(String tag, String message, int line);

    void wtf(String message, int line);

    void json(String json);

    void json(String tag, String json);

    /**
     * json has no (json, int) form, so passing an int requires a tag.
     */
    void json(String tag, String json, int line);

    void xml(String xml);

    void xml(String tag, String xml);

    void xml(String xml, int line);

    void xml(String tag, String xml, int line);
}
