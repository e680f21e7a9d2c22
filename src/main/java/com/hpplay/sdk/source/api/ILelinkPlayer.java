/*
 * Declares the player side of a connection: per-option settings on a receiver, and the connect, ad
 * and relevant-info listeners. It also covers capability queries per receiver and kind of media,
 * connect and disconnect, ad show and close reports, and sending relevant info. Options and
 * relevant info take an int code plus any number of values as varargs.
 */
package com.hpplay.sdk.source.api;

import com.hpplay.sdk.source.browse.api.AdInfo;
import com.hpplay.sdk.source.browse.api.LelinkServiceInfo;

import java.util.List;

public interface ILelinkPlayer {
    boolean setLelinkServiceInfoOption(int what, Object... params);

    void setConnectListener(IConnectListener connectListener);

    void setInteractiveAdListener(InteractiveAdListener interactiveAdListener);

    void setRelevantInfoListener(IRelevantInfoListener relevantInfoListener);

    boolean canPlayLocalVideo(LelinkServiceInfo serviceInfo);

    boolean canPlayLocalPhoto(LelinkServiceInfo serviceInfo);

    boolean canPlayLocalAudio(LelinkServiceInfo serviceInfo);

    boolean canPlayOnlieVideo(LelinkServiceInfo serviceInfo);

    boolean canPlayOnliePhoto(LelinkServiceInfo serviceInfo);

    boolean canPlayOnlieAudio(LelinkServiceInfo serviceInfo);

    boolean canPlayScreen(LelinkServiceInfo serviceInfo);

    void connect(LelinkServiceInfo serviceInfo);

    boolean disConnect(LelinkServiceInfo serviceInfo);

    void onAdClosed(AdInfo adInfo, int position, int duration);

    void onAdShow(AdInfo adInfo, int duration);

    List<LelinkServiceInfo> getConnectLelinkServiceInfos();

    void sendRelevantInfo(int type, Object... params);
}
