/*
 * Both fields are transient, so default serialization writes nothing of them and only the custom
 * writeObject/readObject pair carries the data. An instance that was read back has cookie null and
 * serves restoredCookie.
 */
package com.garnonia.hyperion.core.hfasynchttp.http.internal;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

import okhttp3.Cookie;

/**
 * Writes the cookie's fields itself, as Cookie is not Serializable; after reading back, getCookie
 * returns the restored cookie.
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

    private void writeObject(ObjectOutputStream out) throws IOException {
        out.writeObject(cookie.name());
        out.writeObject(cookie.value());
        // A non-persistent cookie is written as -1, and readObject then leaves the builder's
        // default expiry.
        out.writeLong(cookie.persistent() ? cookie.expiresAt() : -1);
        out.writeObject(cookie.domain());
        out.writeObject(cookie.path());
        out.writeBoolean(cookie.secure());
        out.writeBoolean(cookie.httpOnly());
        // readObject must read the same fields in exactly this order; changing one side breaks
        // every cookie already stored.
        out.writeBoolean(cookie.hostOnly());
    }

    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
        Cookie.Builder builder = new Cookie.Builder()
                .name((String) in.readObject())
                .value((String) in.readObject());
        long expiresAt = in.readLong();
        if (expiresAt != -1) {
            builder.expiresAt(expiresAt);
        }
        // The domain is held until the last flag, host-only, decides between hostOnlyDomain and
        // domain.
        String domain = (String) in.readObject();
        builder.path((String) in.readObject());
        if (in.readBoolean()) {
            builder.secure();
        }
        if (in.readBoolean()) {
            builder.httpOnly();
        }
        if (in.readBoolean()) {
            builder.hostOnlyDomain(domain);
        } else {
            builder.domain(domain);
        }
        restoredCookie = builder.build();
    }
}
