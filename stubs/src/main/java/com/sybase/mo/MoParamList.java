/*
 * Stand-in for the maker's messaging client library (com.sybase.mo), which cannot be had.
 * The parameters of a call; a call from the server names its method in a parameter of its own.
 */
package com.sybase.mo;

import java.util.ArrayList;
import java.util.List;

public class MoParamList {

    final List<MoParam> params = new ArrayList<MoParam>();
    private MoParam methodName;

    public MoParam getParamByName(String name) {
        for (MoParam param : params) {
            if (param.getName().equals(name)) {
                return param;
            }
        }
        return null;
    }

    public MoParam getMethodNameParam() {
        return methodName;
    }

    void setMethodName(String method) {
        methodName = new MoParam("MethodName", 0, false, method);
    }

    long size(boolean out) {
        long size = 0;
        for (MoParam param : params) {
            if (!out || param.isOut()) {
                size += param.size();
            }
        }
        return size;
    }
}
