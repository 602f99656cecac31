/*
 * Stand-in for the maker's messaging client library (com.sybase.mo), which cannot be had.
 * Where a server-held reply lives: the server and the registered user.
 */
package com.sybase.mo;

public class MoConnection {

    final String host;
    final int port;
    final String user;

    public MoConnection(String host, int port, String farmId, String user, String activationCode) {
        this.host = host;
        this.port = port;
        this.user = user;
    }
}
