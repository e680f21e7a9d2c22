package com.hpplay.sdk.source.local;

import android.content.Context;

public class LocalMediaProxy {
    private static final LocalMediaProxy INSTANCE = new LocalMediaProxy();

    public static LocalMediaProxy getInstance() {
        return INSTANCE;
    }

    public void init(Context context) {
    }

    public boolean isStarted() {
        return false;
    }

    public void restart() {
    }

    public void stopServer() {
    }

    public String getLocalUrl(String path) {
        return null;
    }
}
