/*
 * Stand-in for the maker's JSON library (com.sybase.afx.json): JSON text for JsonStreamParser.
 */
package com.sybase.afx.json;

public class JsonStringInputStream {

    String text = "";

    public static JsonStringInputStream streamWithString(String text) {
        JsonStringInputStream stream = new JsonStringInputStream();
        stream.text = text;
        return stream;
    }
}
