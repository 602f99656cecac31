/*
 * Stand-in for the maker's JSON library (com.sybase.afx.json), which cannot be had: a JSON object
 * as an ordered map. Values are String, Number, Boolean, JsonObject, JsonArray or null.
 */
package com.sybase.afx.json;

import java.util.LinkedHashMap;

public class JsonObject extends LinkedHashMap<String, Object> {

    private static final long serialVersionUID = 1L;

    /** The value's text, or null when the key is absent or its value is null. */
    public String getString(String key) {
        Object value = get(key);
        return value == null ? null : value.toString();
    }

    /** Compact JSON text, keys in insertion order. */
    @Override
    public String toString() {
        return JsonWriter.write(this);
    }
}
