/*
 * Keeps cookies in memory per host, keyed by cookie name plus domain, and mirrors them into the
 * private SharedPreferences file "CookiePrefsFile". The prefs hold two kinds of entries: one per
 * host whose value is the comma-joined cookie keys, and one per cookie under "cookie_" + key whose
 * value is the hex text of the Java-serialized SerializableCookie. The constructor rebuilds the
 * memory map from these entries, saveCookie updates the map and then the prefs, and getCookies
 * reads the map only.
 */
package com.garnonia.hyperion.core.hfasynchttp.http.internal;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.garnonia.hyperion.core.hflog.HFLogger;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import okhttp3.Cookie;
import okhttp3.HttpUrl;

public class PersistentCookieStore {

    private final HashMap<String, ConcurrentHashMap<String, Cookie>> cookieMap;
    private final SharedPreferences prefs;

    public PersistentCookieStore(Context context) {
        prefs = context.getSharedPreferences("CookiePrefsFile", Context.MODE_PRIVATE);
        cookieMap = new HashMap<String, ConcurrentHashMap<String, Cookie>>();

        // Load any previously stored cookies into the store
        Map<String, ?> prefsMap = prefs.getAll();
        for (Map.Entry<String, ?> entry : prefsMap.entrySet()) {
            // Values starting with "cookie_" are skipped. Every other value is split on commas
            // into keys, and each key's cookie is looked up under "cookie_" + key and decoded;
            // keys without a stored or decodable cookie are dropped.
            if (entry.getValue() != null && !((String) entry.getValue()).startsWith("cookie_")) {
                String[] cookieNames = TextUtils.split((String) entry.getValue(), ",");
                for (String name : cookieNames) {
                    String encodedCookie = prefs.getString("cookie_" + name, null);
                    if (encodedCookie != null) {
                        Cookie decodedCookie = decodeCookie(encodedCookie);
                        if (decodedCookie != null) {
                            if (!cookieMap.containsKey(entry.getKey())) {
                                cookieMap.put(entry.getKey(), new ConcurrentHashMap<String, Cookie>());
                            }
                            cookieMap.get(entry.getKey()).put(name, decodedCookie);
                        }
                    }
                }
            }
        }
    }

    public void saveCookie(HttpUrl url, Cookie cookie) {
        // Example: name "sid" with domain "host" gives the key "sidhost", so same-named cookies of
        // different domains are kept apart.
        String name = getCookieKey(cookie);

        // A cookie that has not expired is kept; an expired one removes the cookie of its name.
        if (!cookieMap.containsKey(url.host())) {
            cookieMap.put(url.host(), new ConcurrentHashMap<String, Cookie>());
        }
        // A cookie is stored only while expiresAt lies in the future. At or past now, it removes
        // the same key, which is how a server deletes a cookie.
        if (cookie.expiresAt() > System.currentTimeMillis()) {
            cookieMap.get(url.host()).put(name, cookie);
        } else {
            cookieMap.get(url.host()).remove(name);
        }

        SharedPreferences.Editor prefsWriter = prefs.edit();
        // The host's entry is rewritten from the map's current key set, so after a removal it no
        // longer lists that key. apply writes to disk asynchronously after the map has already
        // changed.
        prefsWriter.putString(url.host(), TextUtils.join(",", ((AbstractMap<String, Cookie>) cookieMap.get(url.host())).keySet()));
        prefsWriter.putString("cookie_" + name, encodeCookie(new SerializableCookie(cookie)));
        prefsWriter.apply();
    }

    protected String getCookieKey(Cookie cookie) {
        return cookie.name() + cookie.domain();
    }

    public List<Cookie> getCookies(HttpUrl url) {
        ArrayList<Cookie> ret = new ArrayList<Cookie>();
        if (cookieMap.containsKey(url.host())) {
            // Only cookies saved under exactly this host string are returned, in a new list; no
            // expiry, path or secure check is made here.
            ret.addAll(cookieMap.get(url.host()).values());
        }
        return ret;
    }

    protected String encodeCookie(SerializableCookie cookie) {
        if (cookie == null) {
            return null;
        }
        ByteArrayOutputStream os = new ByteArrayOutputStream();
        try {
            ObjectOutputStream outputStream = new ObjectOutputStream(os);
            outputStream.writeObject(cookie);
        } catch (IOException e) {
            HFLogger.e("PersistentCookieStore", e);
            return null;
        }

        return bytesToHex(os.toByteArray());
    }

    protected Cookie decodeCookie(String cookieString) {
        // Reverses encodeCookie; a stream that cannot be read or that holds an unknown class is
        // logged and gives null.
        byte[] bytes = hexToBytes(cookieString);
        ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(bytes);
        Cookie cookie = null;
        try {
            ObjectInputStream objectInputStream = new ObjectInputStream(byteArrayInputStream);
            cookie = ((SerializableCookie) objectInputStream.readObject()).getCookie();
        } catch (IOException | ClassNotFoundException e) {
            HFLogger.e("PersistentCookieStore", e);
        }

        return cookie;
    }

    protected String bytesToHex(byte[] bytes) {
        // Each byte becomes two uppercase hex digits; the leading zero keeps every byte two
        // characters wide, so byte 10 becomes "0A" rather than "A".
        StringBuilder sb = new StringBuilder(bytes.length * 2);
        for (byte element : bytes) {
            int v = element & 0xff;
            if (v < 16) {
                sb.append('0');
            }
            sb.append(Integer.toHexString(v));
        }
        return sb.toString().toUpperCase(Locale.US);
    }

    protected byte[] hexToBytes(String hexString) {
        int len = hexString.length();
        // Expects an even length with two digits per byte: "0A" gives 10, and an odd length throws
        // at the last character.
        byte[] data = new byte[len / 2];
        for (int i = 0; i < len; i += 2) {
            data[i / 2] = (byte) ((Character.digit(hexString.charAt(i), 16) << 4)
                    + Character.digit(hexString.charAt(i + 1), 16));
        }
        return data;
    }

}
