package com.garnonia.hyperion.core.hfasynchttp.http;

import com.garnonia.hyperion.core.hflog.HFLogger;

import java.nio.ByteBuffer;
import java.nio.charset.Charset;
import java.util.BitSet;
import java.util.Iterator;
import java.util.Map;

import okhttp3.HttpUrl;

/**
 * Static helpers for building request URLs.
 */
public class HFUtils {

    /*
     * URL参数拼装
     */
    public static String getFullUrl(String url, Map<String, String> map) {
        // A null map returns the URL untouched, with no decoding or re-encoding.
        if (map == null) {
            return url;
        }
        StringBuffer sb = new StringBuffer();
        try {
            // HttpUrl encodes what is not encoded yet and keeps the escapes already there, so an
            // encoded "&", "=" or "+" keeps its meaning. If this fails, the raw URL is used and
            // only a log line is written.
            url = HttpUrl.get(url).toString();
        } catch (Exception e) {
            HFLogger.e("HFUtils", "getUrlWithQueryString encoding URL" + e);
        }
        sb.append(url);
        // "?" is added only when the URL has none and there are parameters; a URL that already has
        // a query gets "&" before the pairs.
        if (sb.indexOf("?", 0) < 0 && map.size() > 0) {
            sb.append("?");
        } else if (map.size() > 0 && !url.endsWith("?")) {
            sb.append("&");
        }
        Iterator<Map.Entry<String, String>> it = map.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<String, String> es = it.next();
            String k = es.getKey();
            String v = es.getValue();
            String encodedKey = urlEncode(k, "UTF-8");
            String encodedValue = urlEncode(v, "UTF-8");
            sb.append(encodedKey).append("=").append(encodedValue);
            if (it.hasNext()) {
                sb.append("&");
            }
        }
        return sb.toString();
    }

    private static String urlEncode(String part, String charsetName) {
        if (part == null) {
            return null;
        } else {
            // The BitSet is empty, so no byte counts as safe. Every byte except the space is
            // written as %XX.
            BitSet bitSet = new BitSet(256);
            boolean blankAsPlus = true;
            return percentEncode(part, Charset.forName(charsetName), bitSet, blankAsPlus);
        }
    }

    private static String percentEncode(String value, Charset charset, BitSet bitSet, boolean blankAsPlus) {
        if (value == null) {
            return null;
        } else {
            StringBuilder result = new StringBuilder();
            ByteBuffer bb = charset.encode(value);

            while (bb.hasRemaining()) {
                // The mask maps signed bytes to 0..255. For example (byte)0xE4 becomes 228 and is
                // written as "%E4".
                int b = bb.get() & 255;
                if (bitSet.get(b)) {
                    result.append((char) b);
                } else if (blankAsPlus && b == 32) {
                    result.append('+');
                } else {
                    result.append("%");
                    char hex1 = Character.toUpperCase(Character.forDigit(b >> 4 & 15, 16));
                    char hex2 = Character.toUpperCase(Character.forDigit(b & 15, 16));
                    result.append(hex1);
                    result.append(hex2);
                }
            }
            return result.toString();
        }
    }
}
