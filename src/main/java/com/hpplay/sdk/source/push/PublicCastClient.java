package com.hpplay.sdk.source.push;

import android.content.Context;

import com.hpplay.common.asyncmanager.AsyncHttpRequestListener;
import com.hpplay.sdk.source.api.ICloudMirrorPlayListener;
import com.hpplay.sdk.source.api.ILogReportReceicedListener;
import com.hpplay.sdk.source.api.InteractiveAdListener;
import com.hpplay.sdk.source.callback.MessageCallback;

public class PublicCastClient {
    private static PublicCastClient instance;

    public static synchronized void init(Context context) {
        if (instance == null) {
            instance = new PublicCastClient();
        }
    }

    public static PublicCastClient getInstance() {
        return instance;
    }

    public void start() {
    }

    public void connect() {
    }

    public boolean isConnected() {
        return false;
    }

    public void release() {
    }

    public void setConnectCallback(MessageCallback callback) {
    }

    public void setMessageCallback(MessageCallback callback) {
    }

    public void requestConnect(String url, String nickName, String extra, String uid, String sessionId, AsyncHttpRequestListener listener) {
    }

    public void setCloudMirrorPlayListener(ICloudMirrorPlayListener listener) {
    }

    public void setLogReportListener(ILogReportReceicedListener listener) {
    }

    public void setInteractiveAdListener(InteractiveAdListener listener) {
    }
}
