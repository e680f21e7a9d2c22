package com.hpplay.sdk.source.protocol;

public class AirplayClient {
    public interface AirplayResultListener {
        void onResult(String result);
    }

    public void connect(String host, int port, AirplayResultListener listener) {
    }

    public void send(ResultCallback callback, byte[]... requests) {
    }

    public void close() {
    }

    public void release() {
    }
}
