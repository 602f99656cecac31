/*
 * Stand-in for the maker's JSON library (com.sybase.afx.json): a pull parser over JSON text.
 * nextState() moves to the next token and returns its state, also kept in _state: 0 end,
 * 1 array start, 2 array end, 3 object start, 4 object end, 5 field name, 6 string value,
 * 7 any other scalar. It ends after the first top-level value, so text after it (such as the
 * padding of a fixed-size chunk) is never read.
 */
package com.sybase.afx.json;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;

import java.io.IOException;

public class JsonStreamParser {

    public int _state = 0;
    private JsonParser parser;

    public static JsonStreamParser parserFromInputStream(JsonStringInputStream stream) {
        JsonStreamParser streamParser = new JsonStreamParser();
        try {
            streamParser.parser = JsonReader.FACTORY.createParser(stream.text);
        } catch (IOException e) {
            throw new IllegalArgumentException(e);
        }
        return streamParser;
    }

    public int nextState() {
        if (parser.currentToken() != null && parser.getParsingContext().inRoot()) {
            return _state = 0;
        }
        JsonToken token;
        try {
            token = parser.nextToken();
        } catch (IOException e) {
            throw new IllegalStateException("Invalid JSON: " + e.getMessage(), e);
        }
        if (token == null) {
            return _state = 0;
        }
        switch (token) {
            case START_ARRAY:
                return _state = 1;
            case END_ARRAY:
                return _state = 2;
            case START_OBJECT:
                return _state = 3;
            case END_OBJECT:
                return _state = 4;
            case FIELD_NAME:
                return _state = 5;
            case VALUE_STRING:
                return _state = 6;
            default:
                return _state = 7;
        }
    }

    public String getFieldName() {
        try {
            return parser.currentName();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The text of the current scalar value: a string's characters, or a number's or literal's text. */
    public String getStringValue() {
        try {
            return parser.getText();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }
}
