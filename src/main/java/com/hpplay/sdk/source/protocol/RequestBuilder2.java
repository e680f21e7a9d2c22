package com.hpplay.sdk.source.protocol;

public class RequestBuilder2 {
    public RequestBuilder2 connectRequest() { return this; }
    public RequestBuilder2 feedbackRequest() { return this; }
    public RequestBuilder2 httpVersion() { return this; }
    public RequestBuilder2 clientId(String v) { return this; }
    public RequestBuilder2 deviceType(String v) { return this; }
    public RequestBuilder2 nickName(String v) { return this; }
    public RequestBuilder2 appKey(String v) { return this; }
    public RequestBuilder2 encryptType(String v) { return this; }
    public RequestBuilder2 version(String v) { return this; }
    public RequestBuilder2 imei(String v) { return this; }
    public RequestBuilder2 uid(String v) { return this; }
    public RequestBuilder2 userAgent(String v) { return this; }
    public RequestBuilder2 sessionId(String v) { return this; }
    public byte[] build(boolean end) { return new byte[0]; }
}
