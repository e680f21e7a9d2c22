/*
 * Builds a request head as RequestBuilder does, but the caller assembles the request line as text.
 * connectRequest or feedbackRequest sets method and path, httpVersion then appends the protocol,
 * and build joins the line and headers into UTF-8 bytes.
 */
package com.hpplay.sdk.source.protocol;

import java.nio.charset.StandardCharsets;

/**
 * The head of a request to the receiver's airplay port, one header per call, as bytes.
 */
public class RequestBuilder2 {
    public static final String CONNECT_PATH = "/connect";
    public static final String FEEDBACK_PATH = "/feedback";

    /**
     * Empty until a request method is called; a build with it still empty starts the bytes with a
     * bare line break.
     */
    public String requestLine = "";
    public StringBuilder headers = new StringBuilder();

    public RequestBuilder2 connectRequest() {
        this.requestLine = "POST " + CONNECT_PATH;
        return this;
    }

    public RequestBuilder2 feedbackRequest() {
        this.requestLine = "POST " + FEEDBACK_PATH;
        return this;
    }

    public RequestBuilder2 httpVersion() {
        // Appends, so it must follow connectRequest or feedbackRequest, and a second call adds the
        // suffix twice.
        this.requestLine += " HTTP/1.1";
        return this;
    }

    public RequestBuilder2 clientId(String v) {
        return header("Client-ID", v);
    }

    public RequestBuilder2 deviceType(String v) {
        return header("Device-Type", v);
    }

    public RequestBuilder2 nickName(String v) {
        return header("Nick-Name", v);
    }

    public RequestBuilder2 appKey(String v) {
        return header("App-Key", v);
    }

    public RequestBuilder2 encryptType(String v) {
        return header("Encrypt-Type", v);
    }

    public RequestBuilder2 version(String v) {
        return header("Version", v);
    }

    public RequestBuilder2 imei(String v) {
        return header("IMEI", v);
    }

    public RequestBuilder2 uid(String v) {
        return header("UID", v);
    }

    public RequestBuilder2 userAgent(String v) {
        return header("User-Agent", v);
    }

    public RequestBuilder2 sessionId(String v) {
        return header("Session-ID", v);
    }

    private RequestBuilder2 header(String name, String value) {
        // Headers stay in call order, and a null value is written as empty.
        headers.append(name).append(": ").append(value == null ? "" : value).append("\r\n");
        return this;
    }

    /**
     * With end, the head ends with a zero Content-Length and the empty line.
     */
    public byte[] build(boolean end) {
        // connectRequest().httpVersion().uid("u").build(true) gives "POST /connect
        // HTTP/1.1\r\nUID: u\r\nContent-Length: 0\r\n\r\n".
        String text = requestLine + "\r\n" + headers + (end ? "Content-Length: 0\r\n\r\n" : "");
        return text.getBytes(StandardCharsets.UTF_8);
    }
}
