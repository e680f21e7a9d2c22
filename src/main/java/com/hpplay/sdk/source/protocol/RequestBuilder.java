package com.hpplay.sdk.source.protocol;

public class RequestBuilder {
    public RequestBuilder requestLine() { return this; }
    public RequestBuilder connectCommand() { return this; }
    public RequestBuilder userAgent(String v) { return this; }
    public RequestBuilder contentType(String v) { return this; }
    public RequestBuilder sessionId(String v) { return this; }
    public RequestBuilder clientUid(String v) { return this; }
    public RequestBuilder sequence(String v) { return this; }
    public RequestBuilder contentLength(String v) { return this; }
    public String build(boolean end) { return ""; }
}
