/*
 * Collects the method, path and header lines of a text request and joins them in build. Each
 * setter returns the builder for chaining, and headers keep their call order, duplicates included.
 */
package com.hpplay.sdk.source.protocol;

/**
 * The text head of a request to the receiver's lelink port, one header per call. build(true) ends
 * the head with the empty line, so a body can follow it directly.
 */
public class RequestBuilder {
    public static final String CONNECT_PATH = "/connect";

    public String method = "POST";
    public String path = "/";
    public StringBuilder headers = new StringBuilder();

    public RequestBuilder requestLine() {
        // Sets method back to POST, which is also its initial value.
        this.method = "POST";
        return this;
    }

    public RequestBuilder connectCommand() {
        this.path = CONNECT_PATH;
        return this;
    }

    public RequestBuilder userAgent(String v) {
        return header("User-Agent", v);
    }

    public RequestBuilder contentType(String v) {
        return header("Content-Type", v);
    }

    public RequestBuilder sessionId(String v) {
        return header("Session-ID", v);
    }

    public RequestBuilder clientUid(String v) {
        return header("Client-UID", v);
    }

    public RequestBuilder sequence(String v) {
        return header("CSeq", v);
    }

    public RequestBuilder contentLength(String v) {
        return header("Content-Length", v);
    }

    private RequestBuilder header(String name, String value) {
        // A null value gives an empty one, as in "CSeq: ".
        headers.append(name).append(": ").append(value == null ? "" : value).append("\r\n");
        return this;
    }

    public String build(boolean end) {
        // connectCommand().sessionId("s").build(true) gives "POST /connect HTTP/1.1\r\nSession-ID:
        // s\r\n\r\n"; build(false) leaves the head open for more lines.
        return method + " " + path + " HTTP/1.1\r\n" + headers + (end ? "\r\n" : "");
    }
}
