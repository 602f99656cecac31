/*
 * Stand-in for the maker's messaging client library (com.sybase.mo), which cannot be had.
 * Binary data of a call: bytes in memory, a stream the client sends, or a reply held by the
 * server that is read in parts (not materialized until materialize()).
 */
package com.sybase.mo;

import java.io.IOException;
import java.io.InputStream;

public class MoBinary {

    private byte[] bytes;
    private InputStream stream;
    private MessagingServerStandIn server;
    private String cookie;
    private int offset;

    public MoBinary(InputStream stream) {
        this.stream = stream;
    }

    MoBinary(byte[] bytes) {
        this.bytes = bytes;
    }

    MoBinary(MessagingServerStandIn server, String cookie) {
        this.server = server;
        this.cookie = cookie;
    }

    /** Reopens a reply held by the server, reading on from the given offset. */
    public MoBinary(MoConnection connection, int offset, String cookie) throws MessagingClientException {
        server = MessagingServerStandIn.find(connection.host, connection.port);
        if (server == null || !server.holds(cookie, connection.user)) {
            throw new MessagingClientException(MessagingServerStandIn.ERR_UNAVAILABLE,
                    "No reply " + cookie + " held at " + connection.host + ":" + connection.port);
        }
        this.cookie = cookie;
        this.offset = offset;
    }

    public byte[] getBytes() throws MoException {
        if (bytes == null && stream != null) {
            try {
                bytes = stream.readAllBytes();
            } catch (IOException e) {
                throw new MoException(MessagingServerStandIn.ERR_BAD_REQUEST, "Cannot read stream: " + e.getMessage());
            }
        }
        if (bytes == null) {
            throw new MoException(MessagingServerStandIn.ERR_BAD_REQUEST, "Binary is not materialized");
        }
        return bytes;
    }

    /** Fetches the whole reply the server holds. */
    public void materialize() throws MoException {
        if (bytes == null && server != null) {
            bytes = server.readHeld(cookie, 0, Integer.MAX_VALUE);
        }
    }

    public boolean isMaterialized() {
        return bytes != null;
    }

    /** Reads up to length bytes from the current offset; -1 at the end. */
    public int readStream(byte[] buffer, int length) throws MoException {
        if (server == null) {
            throw new MoException(MessagingServerStandIn.ERR_BAD_REQUEST, "Binary is not held by the server");
        }
        byte[] chunk = server.readHeld(cookie, offset, length);
        if (chunk.length == 0) {
            return -1;
        }
        System.arraycopy(chunk, 0, buffer, 0, chunk.length);
        offset += chunk.length;
        return chunk.length;
    }

    public String getCookie() {
        return cookie;
    }

    public void releaseCookie() throws MoException {
        if (server != null) {
            server.release(cookie);
        }
    }

    public int getCurrentOffset() {
        return offset;
    }

    long size() {
        if (bytes == null && server != null) {
            return server.heldSize(cookie);
        }
        try {
            return getBytes().length;
        } catch (MoException e) {
            return 0;
        }
    }
}
