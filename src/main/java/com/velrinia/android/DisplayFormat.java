/*
 * Text shown from server JSON: clean() never returns null and treats JSON null and the literal
 * "null" as empty; first() returns the first value that is not blank.
 */
package com.velrinia.android;

import org.json.JSONObject;

final class DisplayFormat {
    private DisplayFormat() {}

    static String clean(Object value) {
        if (value == null || value == JSONObject.NULL) return "";
        String text = String.valueOf(value).trim();
        return "null".equals(text) ? "" : text;
    }

    static String first(Object... values) {
        for (Object value : values) {
            String text = clean(value);
            if (!text.isEmpty()) return text;
        }
        return "";
    }
}
