/*
 * Stand-in for the maker's messaging client library (com.sybase.mo), which cannot be had.
 * An object the server calls on the client, registered by name.
 */
package com.sybase.mo;

public abstract class MocaObject {

    private final String name;

    public MocaObject(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public abstract void run(String componentName, MoParamList params) throws Exception;
}
