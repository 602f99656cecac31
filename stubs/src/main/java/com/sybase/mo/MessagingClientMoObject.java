/*
 * Stand-in for the maker's messaging client library (com.sybase.mo), which cannot be had.
 * A client-side object whose method calls go to an object on the server: parameters are created,
 * execute sends them, and the server's out values replace them in m_oParamList.
 */
package com.sybase.mo;

public class MessagingClientMoObject {

    protected MoParamList m_oParamList = new MoParamList();

    public void clearParams() {
        m_oParamList.params.clear();
    }

    public void createParam(String name, int dataType, boolean isOut, Object value) {
        m_oParamList.params.add(new MoParam(name, dataType, isOut, value));
    }

    public MoParam getParam(String name) {
        return m_oParamList.getParamByName(name);
    }

    public void execute(MoRequestOptions options, String objectName, String method) throws MoException {
        MessagingClientLib.getInstance().execute(options, objectName, method, m_oParamList);
    }
}
