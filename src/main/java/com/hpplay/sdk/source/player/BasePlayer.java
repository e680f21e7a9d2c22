package com.hpplay.sdk.source.player;

import android.content.Context;

import com.hpplay.sdk.source.api.IExternalScreenListener;
import com.hpplay.sdk.source.api.ILelinkPlayerListener;
import com.hpplay.sdk.source.api.LelinkPlayerInfo;
import com.hpplay.sdk.source.browse.api.LelinkServiceInfo;
import com.hpplay.sdk.source.browse.data.BrowseInfo;
import com.hpplay.sdk.source.protocol.LelinkConnection;

/**
 * One way of playing on one receiver. Events go to the player listener.
 */
public abstract class BasePlayer {
    public Context context;
    public boolean playing;
    public String pushId;
    public String sessionId;
    public String mirrorId;
    public LelinkServiceInfo deviceInfo;
    public BrowseInfo browseInfo;
    public LelinkPlayerInfo dataSource;
    public LelinkConnection connection;
    public MirrorLimitChecker limitChecker;
    public ILelinkPlayerListener playerListener;
    public IExternalScreenListener externalScreenListener;

    public void init(Context context, BrowseInfo browseInfo, LelinkServiceInfo deviceInfo) {
        this.context = context;
        this.browseInfo = browseInfo;
        this.deviceInfo = deviceInfo;
    }

    public void setSessionId(String sessionId) {
        this.sessionId = sessionId;
    }

    public void setConnection(LelinkConnection connection) {
        this.connection = connection;
    }

    public void setDataSource(LelinkPlayerInfo dataSource) {
        this.dataSource = dataSource;
    }

    public void setPlayerListener(ILelinkPlayerListener listener) {
        this.playerListener = listener;
    }

    public void setExternalScreenListener(IExternalScreenListener externalScreenListener) {
        this.externalScreenListener = externalScreenListener;
    }

    public void setMirrorId(String mirrorId) {
        this.mirrorId = mirrorId;
    }

    public abstract void start();

    public abstract void pause();

    public abstract void resume();

    public abstract void stop();

    public abstract void seekTo(int msec);

    public abstract void setVolume(int volume);

    public abstract void addVolume();

    public abstract void subVolume();

    public void setOption(int option, Object... values) {
    }

    public void sendDanmaku(Object danmaku) {
    }

    public void release() {
        playing = false;
    }
}
