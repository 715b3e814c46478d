/*
 * Thin wrappers over fastjson that turn JSON text, or a whole stream of UTF-8 JSON, into an object
 * of a given class, and an object back to JSON text.
 */
package com.garnonia.hyperion.core.hfjson;

import com.alibaba.fastjson.JSON;
import com.garnonia.hyperion.core.hfutils.HFIOUtils;

import java.io.IOException;
import java.io.InputStream;

public class HFJson {

    public static <T> T parse(String json, Class<T> clazz) {
        return JSON.parseObject(json, clazz);
    }

    public static <T> T parse(InputStream in, Class<T> clazz) throws IOException {
        // The stream is read to its end but not closed.
        return parse(new String(HFIOUtils.readAllBytes(in), "UTF-8"), clazz);
    }

    public static String serialize(Object object) throws IOException {
        return JSON.toJSONString(object);
    }
}
