/*
 * Stand-in for the maker's messaging client library (com.sybase.mo), which cannot be had.
 * Options of one call; the command is 101 after a normal reply.
 */
package com.sybase.mo;

public class MoRequestOptions {

    private int clientTimeout;
    private boolean noAuthRequest;
    private int command;
    private String supRequestId;
    private String sapPassport;

    public int getClientTimeout() { return clientTimeout; }
    public void setClientTimeout(int seconds) { clientTimeout = seconds; }
    public boolean isNoAuthRequest() { return noAuthRequest; }
    public void setNoAuthRequest(boolean value) { noAuthRequest = value; }
    public int getCommand() { return command; }
    public void setCommand(int value) { command = value; }
    public void setSupRequestId(String value) { supRequestId = value; }
    public String getSapPassport() { return sapPassport; }
    public void setSapPassport(String value) { sapPassport = value; }
}
