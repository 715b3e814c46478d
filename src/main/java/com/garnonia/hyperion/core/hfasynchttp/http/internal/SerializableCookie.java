package com.garnonia.hyperion.core.hfasynchttp.http.internal;

import java.io.Serializable;

import okhttp3.Cookie;

/**
 * Both fields are transient, so serialization writes no cookie data. After reading back, getCookie
 * returns null.
 */
public class SerializableCookie implements Serializable {

    private final transient Cookie cookie;
    private transient Cookie restoredCookie;

    public SerializableCookie(Cookie cookie) {
        this.cookie = cookie;
    }

    public Cookie getCookie() {
        Cookie bestCookie = cookie;
        if (restoredCookie != null) {
            bestCookie = restoredCookie;
        }

        return bestCookie;
    }

}
