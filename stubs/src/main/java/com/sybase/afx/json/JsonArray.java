/*
 * Stand-in for the maker's JSON library (com.sybase.afx.json): a JSON array.
 */
package com.sybase.afx.json;

import java.util.ArrayList;

public class JsonArray extends ArrayList<Object> {

    private static final long serialVersionUID = 1L;

    /** Compact JSON text. */
    @Override
    public String toString() {
        return JsonWriter.write(this);
    }
}
