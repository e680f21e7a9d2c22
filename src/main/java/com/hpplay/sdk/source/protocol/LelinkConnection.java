package com.hpplay.sdk.source.protocol;

import android.content.Context;

import com.hpplay.sdk.source.api.IConnectListener;
import com.hpplay.sdk.source.api.IRelevantInfoListener;

public class LelinkConnection {
    public void setContext(Context context) {
    }

    public void setRelevantInfoListener(IRelevantInfoListener listener) {
    }

    public void connect(String host, int port, String sessionId, IConnectListener listener) {
    }

    public void connect(String sessionId, String uid) {
    }

    public void sendRelevantInfo(int type, Object... params) {
    }

    public boolean isManifestSupported(int manifestType) {
        return false;
    }

    public void release() {
    }
}
