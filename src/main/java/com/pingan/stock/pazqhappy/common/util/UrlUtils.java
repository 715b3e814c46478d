/*
 * Splits URLs into scheme, action and query parameters by plain index searches, and wraps UTF-8
 * URL encoding and decoding.
 */
package com.pingan.stock.pazqhappy.common.util;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * zqhappy://action?name=value 形式的 url 解析
 */
public class UrlUtils {

    public static String getScheme(String url) {
        // Null, or a URL without "://", gives null.
        int end = url == null ? -1 : url.indexOf("://");
        return end < 0 ? null : url.substring(0, end);
    }

    public static String getAction(String url) {
        int start = url.indexOf("://") + 3;
        int end = url.indexOf('?', start);
        return end < 0 ? url.substring(start) : url.substring(start, end);
    }

    public static String getParam(String url, String name) {
        // Null when the name is absent.
        return decode(getParamsMap(url).get(name));
    }

    /**
     * 每个参数的原值，未解码
     */
    public static Map<String, String> getParamsMap(String url) {
        Map<String, String> params = new LinkedHashMap<String, String>();
        int start = url.indexOf('?');
        if (start < 0) {
            return params;
        }
        for (String pair : url.substring(start + 1).split("&")) {
            int eq = pair.indexOf('=');
            // Pairs without '=' or with an empty name are skipped, and a repeated name keeps its
            // last value: "a=1&b&=2&a=3" gives {a=3}.
            if (eq > 0) {
                params.put(pair.substring(0, eq), pair.substring(eq + 1));
            }
        }
        return params;
    }

    /**
     * 链接的参数，已解码；链接不带参数时返回 null
     */
    public static Map<String, String> getParamMap(String link) {
        int start = link.indexOf('?');
        // So "x?" gives null while "x?b" gives an empty map.
        if (start < 0 || start == link.length() - 1) {
            return null;
        }
        Map<String, String> params = getParamsMap(link);
        for (Map.Entry<String, String> entry : params.entrySet()) {
            entry.setValue(decode(entry.getValue()));
        }
        return params;
    }

    public static String decode(String s) {
        try {
            // URLDecoder turns '+' into a space: "a%20b+c" decodes to "a b c".
            return s == null ? null : URLDecoder.decode(s, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            return s;
        }
    }

    public static String encode(String s) {
        try {
            // URLEncoder writes a space as '+'.
            return s == null ? null : URLEncoder.encode(s, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            return s;
        }
    }
}
