/*
 * Stand-in for the maker's messaging client library (com.sybase.mo), which cannot be had.
 * One named parameter of a call. Data types: 0 string, 2 boolean, 6 binary bytes, 7 int,
 * 23 binary held by the server, 25 binary stream.
 */
package com.sybase.mo;

import java.nio.charset.StandardCharsets;

public class MoParam {

    private final String name;
    private final boolean isOut;
    private int dataType;
    private Object value;

    MoParam(String name, int dataType, boolean isOut, Object value) {
        this.name = name;
        this.dataType = dataType;
        this.isOut = isOut;
        this.value = value;
    }

    public String getName() {
        return name;
    }

    public int getDataType() {
        return dataType;
    }

    public boolean isOut() {
        return isOut;
    }

    public String getString() {
        return value == null ? null : value.toString();
    }

    public int getInt() {
        return ((Number) value).intValue();
    }

    public MoBinary getBinary() {
        if (value instanceof byte[]) {
            return new MoBinary((byte[]) value);
        }
        return (MoBinary) value;
    }

    void set(int type, Object newValue) {
        dataType = type;
        value = newValue;
    }

    /** Bytes this parameter takes on the wire. */
    long size() {
        if (value instanceof String) {
            return ((String) value).getBytes(StandardCharsets.UTF_8).length;
        } else if (value instanceof byte[]) {
            return ((byte[]) value).length;
        } else if (value instanceof MoBinary) {
            return ((MoBinary) value).size();
        }
        return value == null ? 0 : 4;
    }
}
