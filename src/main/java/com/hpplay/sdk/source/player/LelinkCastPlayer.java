/*
 * Drives casting to receiver devices behind the ILelinkPlayer interface by delegating to the
 * per-device players kept in the shared LelinkServicePool. A caller connects a device (through
 * connect or setDataSource), sets a source with setDataSource and then calls start. Control calls
 * such as pause, seekTo or setVolume go to currentPlayer when one is chosen, and otherwise go to
 * every connected pool player. currentPlayer, currentDevice and playerInfo are the shared state:
 * setDataSource and the connect callbacks fill them, connect and disConnect clear them, and start
 * reads them. Around this, the class sends push, mirror, ad and live-device reports, uploads logs
 * on request and works through a queue of cloud mirror devices.
 */
package com.hpplay.sdk.source.player;

import android.app.Application;
import android.content.Context;
import android.text.TextUtils;

import com.hpplay.common.log.UploadLogCallback;
import com.hpplay.sdk.source.api.CloudMirrorManager;
import com.hpplay.sdk.source.api.ICloudMirrorPlayListener;
import com.hpplay.sdk.source.api.IConnectListener;
import com.hpplay.sdk.source.api.IExternalScreenListener;
import com.hpplay.sdk.source.api.ILelinkPlayer;
import com.hpplay.sdk.source.api.ILelinkPlayerListener;
import com.hpplay.sdk.source.api.ILogReportReceicedListener;
import com.hpplay.sdk.source.api.IRelevantInfoListener;
import com.hpplay.sdk.source.api.InteractiveAdListener;
import com.hpplay.sdk.source.api.LelinkPlayerInfo;
import com.hpplay.sdk.source.browse.api.AdInfo;
import com.hpplay.sdk.source.browse.api.LelinkServiceInfo;
import com.hpplay.sdk.source.browse.data.BrowseInfo;
import com.hpplay.sdk.source.provider.CloudMirrorProvider;
import com.hpplay.sdk.source.local.LocalMediaProxy;
import com.hpplay.sdk.source.common.cloud.CloudAPI;
import com.hpplay.sdk.source.common.cloud.SourceDataReport;
import com.hpplay.sdk.source.common.store.Preference;
import com.hpplay.sdk.source.common.store.Session;
import com.hpplay.sdk.source.utils.FeatureUtil;
import com.hpplay.sdk.source.log.Logger;
import com.hpplay.sdk.source.utils.UrlUtil;
import com.hpplay.sdk.source.push.PublicCastClient;
import com.hpplay.sdk.source.service.IMConnectService;
import com.hpplay.sdk.source.service.LelinkService;
import com.hpplay.sdk.source.service.LelinkServicePool;
import com.hpplay.sdk.source.service.LinkServiceController;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONObject;

public class LelinkCastPlayer extends BasePlayer implements ILelinkPlayer {
    public static final String TAG = "LelinkCastPlayer";
    public Context context;
    /**
     * Player chosen for the current source. When it is non-null, control calls go only to it and
     * not to the pool players. setDataSource and the connect callbacks set it; connect, disConnect
     * of its device and the start path without a target device clear it.
     */
    public BasePlayer currentPlayer;
    public LelinkServicePool servicePool;
    public IConnectListener connectListener;
    public IExternalScreenListener externalScreenListener;
    /**
     * Pool service that owns currentPlayer. setDataSource reuses currentPlayer only while this
     * service is still connected and matches the requested device.
     */
    public LelinkService currentDevice;
    public IRelevantInfoListener relevantInfoListener;
    /**
     * Set by connect and cleared by prepareLocalSource. As a result, the first local source after
     * any connect restarts the local media proxy.
     */
    public boolean hasConnected;
    /**
     * Queue of cloud mirror targets. connectCloudMirrorDevice takes the next target from the head
     * and appends the previous target to the tail.
     */
    public List<LelinkServiceInfo> cloudMirrorDevices;
    public InteractiveAdListener interactiveAdListener;
    public ICloudMirrorPlayListener cloudMirrorListener;
    /**
     * Last source passed to setDataSource, or one built for cloud mirroring. start, the push
     * reports and the connect callbacks all read it.
     */
    public LelinkPlayerInfo playerInfo = null;
    public ILelinkPlayerListener playerListener;
    /**
     * Last live-device string sent by reportLiveConnect. It is used to skip a report whose list
     * has not changed.
     */
    public String lastLiveReport;
    /**
     * uuid and session arrive together through option 1048641 and are also written to Preference.
     */
    public String uuid;
    public String session;

    /**
     * Keeps the application context so that this long-lived object never holds an Activity. It
     * then initializes the pool, push client and local media proxy singletons, each init running
     * before its getInstance. cloudMirrorCallback and logReportListener are field initializers,
     * which Java runs before this body, so the listeners registered here are non-null.
     */
    public LelinkCastPlayer(Context context) {
        if (context instanceof Application) {
            this.context = context;
        } else {
            this.context = context.getApplicationContext();
        }
        LelinkServicePool.init(this.context);
        servicePool = LelinkServicePool.getInstance();
        PublicCastClient.init(this.context);
        PublicCastClient.getInstance().start();
        PublicCastClient.getInstance().setCloudMirrorPlayListener(cloudMirrorCallback);
        PublicCastClient.getInstance().setLogReportListener(logReportListener);
        LocalMediaProxy.getInstance().init(this.context);
    }

    @Override
    public void pause() {
        // Every control call here follows the same dispatch rule. A chosen currentPlayer alone
        // receives the call. Otherwise each pool service that has a player and is connected
        // receives it, and an empty pool makes the call a no-op.
        if (currentPlayer != null) {
            currentPlayer.pause();
            return;
        }
        List<LelinkService> services = servicePool.getServices();
        for (int i = 0; i < services.size(); i++) {
            if (services.get(i).getPlayer() != null && services.get(i).isConnected()) {
                services.get(i).getPlayer().pause();
            }
        }
    }

    @Override
    public void release() {
        Logger.i(TAG, "release");
        if (currentPlayer != null) {
            // Only currentPlayer is stopped here. The pool services below are released without a
            // separate stop call.
            currentPlayer.stop();
        }
        // The push client and the local proxy are shut down before the services are released. A
        // later connect calls start on the push client again.
        PublicCastClient.getInstance().release();
        LocalMediaProxy.getInstance().stopServer();
        List<LelinkService> services = servicePool.getServices();
        for (LelinkService service : services) {
            if (service != null) {
                service.release();
            }
        }
    }

    @Override
    public void resume() {
        if (currentPlayer != null) {
            currentPlayer.resume();
            return;
        }
        List<LelinkService> services = servicePool.getServices();
        for (int i = 0; i < services.size(); i++) {
            if (services.get(i).getPlayer() != null && services.get(i).isConnected()) {
                services.get(i).getPlayer().resume();
            }
        }
    }

    @Override
    public void seekTo(int msec) {
        // A seek reaches either currentPlayer alone or all connected players together, never a mix
        // of both.
        if (currentPlayer != null) {
            currentPlayer.seekTo(msec);
            return;
        }
        List<LelinkService> services = servicePool.getServices();
        for (int i = 0; i < services.size(); i++) {
            if (services.get(i).getPlayer() != null && services.get(i).isConnected()) {
                services.get(i).getPlayer().seekTo(msec);
            }
        }
    }

    @Override
    public void addVolume() {
        if (currentPlayer != null) {
            currentPlayer.addVolume();
            return;
        }
        List<LelinkService> services = servicePool.getServices();
        for (int i = 0; i < services.size(); i++) {
            if (services.get(i).getPlayer() != null && services.get(i).isConnected()) {
                services.get(i).getPlayer().addVolume();
            }
        }
    }

    @Override
    public void subVolume() {
        if (currentPlayer != null) {
            currentPlayer.subVolume();
            return;
        }
        List<LelinkService> services = servicePool.getServices();
        for (int i = 0; i < services.size(); i++) {
            if (services.get(i).getPlayer() != null && services.get(i).isConnected()) {
                services.get(i).getPlayer().subVolume();
            }
        }
    }

    @Override
    public void setVolume(int val) {
        if (currentPlayer != null) {
            currentPlayer.setVolume(val);
            return;
        }
        List<LelinkService> services = servicePool.getServices();
        for (int i = 0; i < services.size(); i++) {
            if (services.get(i).getPlayer() != null && services.get(i).isConnected()) {
                services.get(i).getPlayer().setVolume(val);
            }
        }
    }

    @Override
    public void sendDanmaku(Object params) {
        if (params == null) {
            throw new IllegalArgumentException("DanmakuBean can't not be null");
        }
        // A DanmakuPlayer currentPlayer takes the message alone. Otherwise every DanmakuPlayer in
        // the pool receives it whether or not it is connected, and a pool without one drops the
        // message.
        if (currentPlayer != null && currentPlayer instanceof DanmakuPlayer) {
            currentPlayer.sendDanmaku(params);
        } else {
            for (LelinkService service : servicePool.getServices()) {
                if (service.getPlayer() != null && service.getPlayer() instanceof DanmakuPlayer) {
                    service.getPlayer().sendDanmaku(params);
                }
            }
        }

    }

    @Override
    public boolean setLelinkServiceInfoOption(int what, Object... params) {
        boolean supported = false;
        // Each of the three options checks a different manifest number on the device given in
        // params[0]. Any other option, or a null info, returns false.
        switch (what) {
            case 1048675:
                LelinkServiceInfo info = (LelinkServiceInfo) params[0];
                if (info != null) {
                    supported = passThroughSupportCheck(info, 6);
                }
                break;
            case 1048629:
                info = (LelinkServiceInfo) params[0];
                if (info != null) {
                    supported = passThroughSupportCheck(info, 12);
                }
                break;
            case 1048631:
                info = (LelinkServiceInfo) params[0];
                if (info != null) {
                    supported = passThroughSupportCheck(info, 15);
                }
                break;

        }
        return supported;
    }

    private boolean passThroughSupportCheck(LelinkServiceInfo serviceInfo, int manifestType) {
        try {
            Logger.i(TAG, "passThroughSupportCheck -> mainfestType = " + manifestType);
            String uid = serviceInfo.getUid();
            if (TextUtils.isEmpty(uid)) {
                return false;
            }
            // The first pool service with the same uid and a protocol handler decides the result.
            // An empty uid, no match or any exception gives false.
            for (LelinkService service : servicePool.getServices()) {
                if (service.getServiceInfo() != null && TextUtils.equals(service.getServiceInfo().getUid(), uid) && service.protocolHandler != null) {
                    return service.protocolHandler.isManifestSupported(manifestType);
                }
            }
        } catch (Exception e) {
            Logger.e(TAG, e);
        }
        return false;
    }

    @Override
    public void setConnectListener(IConnectListener connectListener) {
        this.connectListener = connectListener;
    }

    @Override
    public void setInteractiveAdListener(InteractiveAdListener interactiveAdListener) {
        this.interactiveAdListener = interactiveAdListener;
        PublicCastClient.getInstance().setInteractiveAdListener(interactiveAdListener);
    }

    @Override
    public void setExternalScreenListener(IExternalScreenListener externalScreenListener) {
        this.externalScreenListener = externalScreenListener;
    }

    @Override
    public void setPlayerListener(ILelinkPlayerListener listener) {
        this.playerListener = listener;
    }

    @Override
    public void setRelevantInfoListener(IRelevantInfoListener relevantInfoListener) {
        this.relevantInfoListener = relevantInfoListener;
        // The listener is stored for controllers built later and is also set on every service
        // already in the pool.
        if (servicePool.getServices() != null && servicePool.getServices().size() > 0) {
            for (LelinkService service : servicePool.getServices()) {
                service.setRelevantInfoListener(relevantInfoListener);
            }
        }
    }

    @Override
    public boolean canPlayLocalVideo(LelinkServiceInfo serviceInfo) {
        return canPlayLocally(serviceInfo);
    }

    @Override
    public boolean canPlayLocalPhoto(LelinkServiceInfo serviceInfo) {
        return canPlayLocally(serviceInfo);
    }

    @Override
    public boolean canPlayLocalAudio(LelinkServiceInfo serviceInfo) {
        return canPlayLocally(serviceInfo);
    }

    @Override
    public boolean canPlayOnlieVideo(LelinkServiceInfo serviceInfo) {
        // Video passes true as the flag, so any device found in the pool that has a player
        // qualifies.
        return canPlayOnline(serviceInfo, true);
    }

    @Override
    public boolean canPlayOnliePhoto(LelinkServiceInfo serviceInfo) {
        // Photo and audio use stored flags that default to false. Without those flags, only
        // AirPlay, Danmaku or DLNA players qualify.
        return canPlayOnline(serviceInfo, Preference.getInstance().get("key_support_pic", false));
    }

    @Override
    public boolean canPlayOnlieAudio(LelinkServiceInfo serviceInfo) {
        return canPlayOnline(serviceInfo, Preference.getInstance().get("key_support_audio", false));
    }

    @Override
    public boolean canPlayScreen(LelinkServiceInfo serviceInfo) {
        // Screen mirroring needs a device found in the pool whose player is AirPlay or Danmaku, or
        // a DefaultPlayer while that feature is enabled. A null info gives false.
        boolean supported = false;
        if (serviceInfo != null) {
            LelinkService service = findDevice(serviceInfo);
            if (service != null && service.getPlayer() != null) {
                if (isAirPlayOrDanmaku(service.getPlayer())) {
                    supported = true;
                } else if (isDefaultPlayerSupported(service.getPlayer())) {
                    supported = true;
                }
            }
        }
        return supported;
    }

    @Override
    public void connect(LelinkServiceInfo serviceInfo) {
        if (serviceInfo == null) {
            throw new IllegalArgumentException("LelinkServiceInfo can't be null");
        }
        Logger.i(TAG, "connect service info:" + serviceInfo);
        PublicCastClient.getInstance().start();
        // Clearing both fields makes the next setDataSource look the device up again instead of
        // reusing the previous target.
        currentPlayer = null;
        currentDevice = null;
        Map<Integer, BrowseInfo> map = serviceInfo.getBrowserInfos();
        // A service info with no browse entries, such as one built from only an ip and port, gets
        // a single synthesized entry stored under key 1. Its lelinkport and airplay extras both
        // carry the same port; for port 7000, both read "7000".
        if (map == null || map.isEmpty()) {
            Logger.i(TAG, "connect LelinkMultiServiceInfo :" + serviceInfo.getIp() + " port:" + serviceInfo.getPort());
            BrowseInfo info = new BrowseInfo(1, 6);
            HashMap<String, String> extra = new HashMap<>();
            extra.put("vv", "2");
            extra.put("lelinkport", serviceInfo.getPort() + "");
            extra.put("airplay", String.valueOf(serviceInfo.getPort()));
            info.setExtras(extra);
            info.setIp(serviceInfo.getIp());
            info.setPort(serviceInfo.getPort());
            serviceInfo.updateByBroserInfo(1, info);
        }

        // The controller makes the connection and reports the result to connectListener, and this
        // method returns without waiting. hasConnected then makes the next local source restart
        // the proxy.
        LinkServiceController controller = new LinkServiceController(context);
        controller.setServiceInfo(serviceInfo);
        controller.setRelevantInfoListener(relevantInfoListener);
        controller.setConnectListener(connectListener);
        controller.refreshBrowserInfos();
        hasConnected = true;
    }

    @Override
    public boolean disConnect(LelinkServiceInfo serviceInfo) {
        if (serviceInfo == null) {
            return false;
        }
        try {
            LelinkService service;
            List<LelinkService> services = servicePool.getServices();
            if (services != null && services.size() > 0) {
                for (int i = 0; i < services.size(); i++) {
                    service = services.get(i);
                    // Only the first matching pool service is handled. currentPlayer is dropped
                    // only if the current source targets this same device, so disconnecting
                    // another device keeps the current one. The method returns true after stop,
                    // disconnect and removal from the pool. It returns false for a null info, no
                    // match or an exception.
                    if (servicePool.isSameService(service.getServiceInfo(), serviceInfo, false)) {
                        if (currentPlayer != null && playerInfo != null && playerInfo.getLelinkServiceInfo() != null &&
                                servicePool.isSameService(playerInfo.getLelinkServiceInfo(), serviceInfo, false)) {
                            currentPlayer = null;
                            currentDevice = null;
                        }
                        if (service.getPlayer() != null) {
                            service.getPlayer().stop();
                        }
                        service.disconnect();
                        serviceInfo.setConnect(false);
                        servicePool.removeService(service);
                        return true;
                    }
                }

            }
        } catch (Exception e) {
            Logger.e(TAG, e);

        }
        return false;
    }

    @Override
    public void onAdClosed(AdInfo adInfo, int position, int duration) {
        if (adInfo != null) {
            AdInfo subCreative = adInfo.getSubCreative();
            // A missing sub-creative is reported as id 0. Closing sends event 102 with the
            // position, while showing sends event 100 with position 0.
            int subCreativeId = subCreative != null ? subCreative.getCreativeId() : 0;
            SourceDataReport.getInstance()
                    .onInteractiveAdEvent(102, adInfo.getCreativeId(), subCreativeId, adInfo.getAdSessionId(), position, duration, "10");
        } else {
            Logger.w(TAG, "onAdClosed adinfo is null");
        }
    }

    @Override
    public void onAdShow(AdInfo adInfo, int duration) {
        if (adInfo != null) {
            AdInfo subCreative = adInfo.getSubCreative();
            int subCreativeId = subCreative != null ? subCreative.getCreativeId() : 0;
            SourceDataReport.getInstance()
                    .onInteractiveAdEvent(100, adInfo.getCreativeId(), subCreativeId, adInfo.getAdSessionId(), 0, duration, "10");
        } else {
            Logger.w(TAG, "onAdShow adinfo is null");
        }
    }


    /**
     * @param option    播放视频属性
     * @param params 播放视频参数
     */
    @Override
    public void setOption(int option, Object... params) {
        switch (option) {
            case 1048617:
                // params[0] must be a Boolean; the cast unboxes it, and anything else throws to
                // the caller.
                Preference.getInstance().put("is_system_app", (boolean) params[0]);
                break;
            case 1048641:
                uuid = (String) params[0];
                session = (String) params[1];
                Preference.getInstance().put("key_uuid", uuid);
                Preference.getInstance().put("key_session", session);
                Logger.i(TAG, "vip info " + uuid);
                break;
            case 1048642: //设置连接设备列表
                // The list becomes the cloud mirror queue and triggers a connection to its first
                // device.
                addCloudMirrorDevice((List<LelinkServiceInfo>) params[0]);
                break;
            case 1048643:
                removeCloudMirrorDevice((List<LelinkServiceInfo>) params[0]);
                break;
            case 1048644:
                try {
                    // All three strings are parsed before any value is stored. One bad value such
                    // as "abc" throws NumberFormatException, and then none of the three is saved.
                    int maxbitrate = Integer.valueOf((String) params[0]);
                    int minbitrate = Integer.valueOf((String) params[1]);
                    int framebitrate = Integer.valueOf((String) params[2]);
                    Preference.getInstance().put("maxbitrate", maxbitrate);
                    Preference.getInstance().put("minbitrate", minbitrate);
                    Preference.getInstance().put("framebitrate", framebitrate);

                } catch (Exception e) {
                    Logger.e(TAG, e);
                }
                break;
            case 1048648:
                Preference.getInstance().put("key_username", (String) params[0]);
                break;
            case 1179651:
                cloudMirrorListener = (ICloudMirrorPlayListener) params[0];
                break;
            case 1179652:
                // String.valueOf turns a null parameter into the text "null" instead of failing.
                startCloudMirror(String.valueOf(params[0]), String.valueOf(params[1]), String.valueOf(params[2]), String.valueOf(params[3]));
                break;
            case 1048659:
                // key and errormessage fall back to empty strings when the params are missing or
                // are not strings, and the upload still runs.
                String key = "";
                String errormessage = "";
                try {
                    key = (String) params[0];
                    errormessage = (String) params[1];
                } catch (Exception e) {
                    Logger.w(TAG, e.toString());
                }
                // The same new id is sent with the upload and, as euqid, in the device message
                // below.
                String euqid = UrlUtil.createUploadId();
                Logger.uploadLog(context, CloudAPI.sLogReportUrl, null, euqid, key, errormessage, new UploadLogCallback() {
                    @Override
                    public void uploadStatus(int status) {
                        Logger.i(TAG, "uploadStatus i =" + status);
                        // The upload status is mapped and passed to relevantInfoListener by
                        // notifyLogUploadStatus.
                        notifyLogUploadStatus(status);
                    }
                });
                // sendRelevantInfo routes this message to the pool services whose uid equals the
                // current player's device uid. Without a currentPlayer, building the message
                // throws and is logged, while the upload has already started.
                JSONObject mirrorJson = new JSONObject();
                try {
                    mirrorJson.put("uid", this.currentPlayer.deviceInfo.getUid());
                    mirrorJson.put("manifestVer", 1);
                    mirrorJson.put("euqid", euqid);
                    mirrorJson.put("et", key);
                    sendRelevantInfo(21, mirrorJson.toString());
                } catch (Exception e) {
                    Logger.w(TAG, e.toString());
                }
                break;
            case 1048660:
                // Both params are type-checked, so wrong or missing types are ignored silently.
                if (params[0] != null && params[0] instanceof List &&
                        params[1] != null && params[1] instanceof LelinkServiceInfo) {
                    reportLiveConnect((List<LelinkServiceInfo>) params[0],
                            (LelinkServiceInfo) params[1]);
                }
                break;
            default:
                // Options not handled above are forwarded to the players, using the same rule as
                // the control calls.
                if (currentPlayer != null) {
                    currentPlayer.setOption(option, params);
                    return;
                }
                List<LelinkService> services = servicePool.getServices();
                for (int i = 0; i < services.size(); i++) {
                    if (services.get(i).getPlayer() != null && services.get(i).isConnected()) {
                        services.get(i).getPlayer().setOption(option, params);
                    }
                }
                break;
        }
    }

    private void notifyLogUploadStatus(int status) {
        int resultStatus = -1;
        // Maps 200 to 1, 400 to 2, 406 to 3 and 405 to 4, and any other status to -1. A 500, for
        // example, reaches the listener as "-1" under code 1179655.
        switch (status) {
            case 200:
                resultStatus = 1;
                break;
            case 400:
                resultStatus = 2;
                break;
            case 406:
                resultStatus = 3;
                break;
            case 405:
                resultStatus = 4;
                break;
        }
        if (relevantInfoListener != null) {
            relevantInfoListener.onReverseInfoResult(
                    1179655, "" + resultStatus);
        }
    }

    @Override
    public void setDataSource(LelinkPlayerInfo lelinkPlayerInfo) {
        if (lelinkPlayerInfo == null) {
            throw new IllegalArgumentException("LelinkPlayerInfo can't be null");
        }
        playerInfo = lelinkPlayerInfo;
        // A local path with no url is served through the local media proxy, whose url fills the
        // empty one. Otherwise a content uri is first turned into the local path. An existing url
        // always wins over a local path.
        if (!TextUtils.isEmpty(lelinkPlayerInfo.getLocalPath()) && TextUtils.isEmpty(lelinkPlayerInfo.getUrl())) {
            prepareLocalSource();
            lelinkPlayerInfo.setUrl(LocalMediaProxy.getInstance().getLocalUrl(playerInfo.getLocalPath()));
        } else if (lelinkPlayerInfo.getLoaclUri() != null) {
            prepareLocalSource();
            String path = lelinkPlayerInfo.getLoaclUri().toString();
            if (!TextUtils.isEmpty(path)) {
                lelinkPlayerInfo.setLocalPath(path);
                Logger.i(TAG, " uri convert to path :" + path);
                lelinkPlayerInfo.setUrl(LocalMediaProxy.getInstance().getLocalUrl(playerInfo.getLocalPath()));
            } else {
                Logger.i(TAG, " uri convert to path failed ");
            }
        }
        Logger.i(TAG, "player url ---> " + playerInfo.getUrl());
        // Without a target device the source only goes to all pool players below, and
        // currentPlayer is left unchanged.
        if (lelinkPlayerInfo.getLelinkServiceInfo() != null) {
            // currentPlayer is reused only when it exists, its device is still connected and
            // matches the requested device, and it supports the source type. Otherwise the pool is
            // searched.
            if (currentPlayer == null || currentDevice == null || !currentDevice.isConnected() ||
                    !servicePool.isSameService(playerInfo.getLelinkServiceInfo(), currentDevice.getServiceInfo(), false) ||
                    !canSupportType(playerInfo.getType())) {
                currentDevice = servicePool.findService(playerInfo.getLelinkServiceInfo());
                // The assignment inside the condition sets currentPlayer from the found device. On
                // success the code falls through with that player ready, and any failed check
                // leads to a fresh connection.
                if (currentDevice == null || currentDevice.getPlayer() == null || !currentDevice.isConnected()
                        || (currentPlayer = currentDevice.getPlayer()) == null || !canSupportType(playerInfo.getType())) {
                    //release service
                    if (currentDevice != null) {
                        // Before reconnecting, the found device is released and every pool device
                        // is disconnected, so the new connection is the only one. Errors during
                        // this are logged, and the reconnect still runs.
                        currentDevice.release();
                    }
                    currentPlayer = null;
                    try {
                        if (servicePool.getServices().size() > 0) {
                            Logger.i(TAG, "disconnect other devs");
                            for (LelinkService service : servicePool.getServices()) {
                                disConnect(service.getServiceInfo());
                            }
                        }
                    } catch (Exception e) {
                        Logger.e(TAG, e);
                    }
                    LinkServiceController controller = new LinkServiceController(context);
                    controller.setRelevantInfoListener(relevantInfoListener);
                    controller.setServiceInfo(lelinkPlayerInfo.getLelinkServiceInfo());
                    // On success the newest pool service, the last in the list, becomes current,
                    // gets the source and is started. So a setDataSource that needed a new
                    // connection starts playback by itself.
                    controller.setConnectListener(new IConnectListener() {

                        @Override
                        public void onConnect(LelinkServiceInfo serviceInfo, int connectErrorCode) {
                            Logger.i(TAG, "-----> connect imm dev");
                            if (connectListener != null) {
                                connectListener.onConnect(serviceInfo, connectErrorCode);
                            }
                            if (servicePool.getServices().size() > 0) {
                                currentDevice = servicePool.getServices().get(servicePool.getServices().size() - 1);
                                currentPlayer = currentDevice.getPlayer();
                                Logger.i(TAG, "connectType-->" + currentDevice.getProtocolType());
                                if (currentPlayer != null) {
                                    currentPlayer.setDataSource(playerInfo);
                                    Logger.i("startplaysss", "  connect start  ");
                                    start();
                                }
                            }
                        }

                        @Override
                        public void onDisconnect(LelinkServiceInfo serviceInfo, int what, int extra) {
                            if (connectListener != null) {
                                connectListener.onDisconnect(serviceInfo, what, extra);
                            }
                            if (currentDevice != null) {
                                Logger.i(TAG, "connect failed --> " + currentDevice.getProtocolType());
                            }
                            Logger.i(TAG, "connect failed --> 210013");
                        }
                    });
                    controller.setMode(playerInfo.getType());
                    controller.refreshBrowserInfos();
                    // Returns here; playback continues in onConnect above.
                    return;
                }
            }
            // After a match, the current player gets the source. The loop below then gives it to
            // every pool player, connected or not, which includes currentPlayer a second time.
            currentPlayer.setDataSource(lelinkPlayerInfo);

        }
        List<LelinkService> services = servicePool.getServices();
        for (int i = 0; i < services.size(); i++) {
            if (services.get(i).getPlayer() != null) {
                services.get(i).getPlayer().setDataSource(lelinkPlayerInfo);
            }
        }
    }

    private void prepareLocalSource() {
        // The proxy restarts after any connect or when it is not running; otherwise the running
        // proxy is reused.
        if (hasConnected || !LocalMediaProxy.getInstance().isStarted()) {
            hasConnected = false;
            LocalMediaProxy.getInstance().restart();
        }
    }

    private void saveCurrentPushUri() {
        LelinkPlayerInfo info = playerInfo;
        if (info != null) {
            String url = info.getUrl();
            // Uses the url and falls back to the local path when the url is empty. Session then
            // holds the resulting push uri for the reports in start.
            String pushUri = UrlUtil.toPushUri(TextUtils.isEmpty(url) ? playerInfo.getLocalPath() : url);
            Session.getInstance().setPushUri(pushUri);
        }
    }

    /**
     * 云镜像设备连接
     */
    public void connectCloudMirrorDevice() {
        // Needs a non-empty cloudMirrorDevices, because the head is removed as the next target.
        // With [A, B] and no source, A becomes the target of a new mirror source of type 2 and the
        // queue becomes [B]. With an existing source on device C, the queue becomes [B, C].
        LinkServiceController controller = new LinkServiceController(context);
        LelinkServiceInfo serviceInfo = cloudMirrorDevices.remove(0);
        if (playerInfo == null) {
            playerInfo = new LelinkPlayerInfo();
            playerInfo.setType(2);
        } else {
            cloudMirrorDevices.add(playerInfo.getLelinkServiceInfo());
        }
        playerInfo.setLelinkServiceInfo(serviceInfo);
        controller.setServiceInfo(serviceInfo);
        controller.setRelevantInfoListener(relevantInfoListener);
        controller.setConnectListener(new IConnectListener() {

            @Override
            public void onConnect(LelinkServiceInfo serviceInfo, int connectErrorCode) {
                Logger.i(TAG, "-----> connect imm dev " + connectErrorCode);
                if (connectListener != null) {
                    connectListener.onConnect(serviceInfo, connectErrorCode);
                }
                // As in setDataSource, the last pool service becomes current. After it starts, any
                // remaining queue goes back to addCloudMirrorDevice, which keeps a connected
                // IMConnectService and otherwise moves on to the next device.
                if (servicePool.getServices().size() > 0) {
                    currentDevice = servicePool.getServices().get(servicePool.getServices().size() - 1);
                    currentPlayer = currentDevice.getPlayer();
                    Logger.i(TAG, "connectType-->" + currentDevice.getProtocolType());
                    if (currentPlayer != null) {
                        currentPlayer.setDataSource(playerInfo);
                        try {
                            currentPlayer.start();
                        } catch (Exception e) {
                            Logger.e(TAG, e);
                        }
                        if (cloudMirrorDevices != null && cloudMirrorDevices.size() > 0) {
                            addCloudMirrorDevice(cloudMirrorDevices);
                        }
                    }
                }
            }

            @Override
            public void onDisconnect(LelinkServiceInfo serviceInfo, int what, int extra) {
                if (connectListener != null) {
                    connectListener.onDisconnect(serviceInfo, what, extra);
                }
                // Disconnects with what equal to 212012 are forwarded without a failure report.
                // All others send a push failure report 210013 for the current player.
                if (currentDevice != null && what != 212012) {
                    Logger.i(TAG, "connect failed --> " + currentDevice.getProtocolType());
                    SourceDataReport.getInstance().onPushSend(currentPlayer.pushId, currentPlayer.sessionId, 1, 2, String.valueOf(210013), null);
                }
            }
        });
        controller.connectInternet();
    }

    @Override
    public List<LelinkServiceInfo> getConnectLelinkServiceInfos() {
        try {
            List<LelinkService> services = servicePool.getServices();
            // Returns a new list holding the copiedInfo of each non-null service. The list is
            // empty when the pool is empty or null, and the method returns null only if reading
            // the pool throws.
            List<LelinkServiceInfo> infos = new CopyOnWriteArrayList<>();
            if (services != null) {
                for (int i = 0; i < services.size(); i++) {
                    if (services.get(i) != null) {
                        infos.add(services.get(i).copiedInfo);
                    }
                }
            }
            return infos;
        } catch (Exception e) {
            Logger.e(TAG, e);
        }
        return null;
    }

    @Override
    public void start() {
        // The push uri stored in Session before this call is saved first. saveCurrentPushUri then
        // overwrites it with the uri of playerInfo, so the order of these two lines matters.
        Preference.getInstance().put("key_cur_report_uri", Session.getInstance().getPushUri());
        saveCurrentPushUri();
        if (playerInfo == null) {
            throw new IllegalArgumentException("LelinkPlayerInfo can't be null");
        }
        List<LelinkService> services;
        Logger.i(TAG, "LelinkPlayerImpl start");
        // Type 2 is the mirror path. Only the first pool service that matches the source's device
        // is used, its player gets a new mirror id, and the method returns whether or not a match
        // was found.
        if (playerInfo.getType() == 2) {
            String mirrorId = UrlUtil.createMirrorId();
            for (LelinkService service : servicePool.getServices()) {
                if (!servicePool.isSameService(playerInfo.getLelinkServiceInfo(), service.getServiceInfo(), false)) {
                    continue;
                }
                BasePlayer player = service.getPlayer();
                if (player != null) {
                    player.setMirrorId(mirrorId);
                    if (isAirPlayOrDanmaku(player) || isDefaultPlayerSupported(player)) {
                        player.setExternalScreenListener(externalScreenListener);
                        player.setPlayerListener(playerListener);
                        player.setDataSource(playerInfo);
                        try {
                            Logger.i(TAG, "  start mirror ");
                            // A failed limit check reports 211000/211018 to the listener, and
                            // the mirror does not start.
                            if (player.limitChecker != null && !player.limitChecker.check()) {
                                if (playerListener != null) {
                                    playerListener.onError(211000, 211018);
                                }
                            } else {
                                player.start();
                            }
                        } catch (Exception e) {
                            Logger.e(TAG, e);
                        }

                    } else {
                        // A player that can't mirror gets a 211004 mirror report, and the listener
                        // receives error 211000/211004.
                        SourceDataReport.getInstance().onMirrorSend(player.pushId, player.sessionId, mirrorId, 1, 2, String.valueOf(211004), null);
                        if (playerListener != null) {
                            playerListener.onError(211000, 211004);
                        }
                    }
                }
                break;
            }
            Logger.i("startplaysss", "  over ");
            return;
        }
        services = servicePool.getServices();
        if (playerInfo != null) {
            if (playerInfo.getLelinkServiceInfo() != null) {
                // With a target device, only currentPlayer starts. Clearing the listener on every
                // other pool player leaves currentPlayer as the only one reporting. Without a
                // currentPlayer, nothing starts.
                if (currentPlayer != null) {
                    if (services != null) {
                        for (int i = 0; i < services.size(); i++) {
                            if (services.get(i).getPlayer() != null) {
                                services.get(i).getPlayer().setPlayerListener(null);
                            }
                        }
                    }
                    currentPlayer.setPlayerListener(playerListener);
                    try {
                        currentPlayer.start();
                    } catch (Exception e) {
                        Logger.e(TAG, e);
                    }
                    // The inherited sessionId mirrors the current player's session, so the
                    // interactive ad report uses it.
                    sessionId = currentPlayer.sessionId;
                    Logger.i(TAG, "start sessionId:" + sessionId);
                    try {//判断投屏方式，然后上报
                        // canPlayDlnaPush reports DLNA players without a uid; all other players
                        // get the generic push-start report. A null currentDevice throws here, and
                        // the exception is logged.
                        if (!canPlayDlnaPush(currentPlayer)) {
                            reportPushStart(currentPlayer, currentDevice, 1);
                        }
                        reportMonitor(playerInfo, currentDevice.getServiceInfo().getUid(), currentDevice.getProtocolType(), currentPlayer.sessionId);
                    } catch (Exception e) {
                        Logger.e(TAG, e);
                    }
                    if (interactiveAdListener != null) {
                        Logger.i(TAG, "start report Interactive Ad");
                        SourceDataReport.getInstance().onPushStartForInteractiveAd(sessionId);
                    }
                }
            } else {
                // Without a target device, every connected pool player that is not stopped starts.
                // Each has its listener cleared, and the listener is attached again only if the
                // last service in the list started.
                currentPlayer = null;
                if (services == null || services.isEmpty()) {
                    Logger.w(TAG, "start device list is empty");
                    return;
                }
                int size = services.size();
                boolean hasClearListener = false;
                for (int i = 0; i < size; i++) {
                    LelinkService dev = services.get(i);
                    BasePlayer player = dev.getPlayer();
                    if (player != null && dev.isConnected() && !dev.stopped) {
                        try {
                            player.start();
                        } catch (Exception e) {
                            Logger.e(TAG, e);
                        }
                        try {
                            if (!canPlayDlnaPush(player)) {
                                reportPushStart(player, dev, 1);
                            }
                            reportMonitor(playerInfo, dev.getServiceInfo().getUid(), dev.getProtocolType(), player.sessionId);
                        } catch (Exception e) {
                            Logger.e(TAG, e);
                        }
                        if (interactiveAdListener != null) {
                            Logger.i(TAG, "start report Interactive 2");
                            SourceDataReport.getInstance().onPushStartForInteractiveAd(player.sessionId);
                        }
                        player.setPlayerListener(null);
                        if (i == services.size() - 1) {
                            hasClearListener = true;
                            player.setPlayerListener(playerListener);
                        }
                    }
                }
                // When the last service did not start, the listener goes to the first connected
                // pool player. With services [A, B, C] where C is disconnected, A and B start,
                // neither keeps the listener in the loop, and A receives it here.
                if (!hasClearListener) {
                    for (int i = 0; i < services.size(); i++) {
                        LelinkService dev = services.get(i);
                        if (dev.getPlayer() != null && services.get(i).isConnected()) {

                            dev.getPlayer().setPlayerListener(playerListener);
                            return;
                        }
                    }
                }

            }
        } else {
            Logger.w(TAG, "start mDataSource is null");
        }
    }

    /**
     * 上报推送成功
     */
    private void reportPushStart(BasePlayer player, LelinkService device, int type) {
        String modeDesc = "";
        String modeName = "";
        String manufacturer = "";
        boolean needQueryManu = true;
        // Manufacturer data is read for DLNA players. For other players it is read only when
        // browse info exists and has an empty uid.
        if (!(player instanceof DlnaPlayer)) {
            if (player.browseInfo == null || !TextUtils.isEmpty(player.browseInfo.getUid())) {
                needQueryManu = false;
            }
        }
        if (needQueryManu) {
            Map<String, String> extraData = player.browseInfo.getExtras();
            if (extraData != null && extraData.size() > 0) {
                modeDesc = extraData.get("dlna_mode_desc");
                modeName = extraData.get("dlna_mode_name");
                manufacturer = extraData.get("manufacturer");
            }
        }
        int mimeType = playerInfo.getType();
        // The device address is the browse url for DLNA, the "u" extra for other players, and
        // empty text when browse info or its extras are missing.
        String deviceIp = player.browseInfo != null ? (player instanceof DlnaPlayer ? player.browseInfo.getUrl() : (player.browseInfo.getExtras() != null ? player.browseInfo.getExtras().get("u") : "")) : "";
        // The type argument and the mime type of playerInfo go into the push-start report,
        // together with the push uri held by Session.
        SourceDataReport.getInstance().onPushStart(player.pushId, player.sessionId, type, Session.getInstance().getPushUri(), device.getProtocolType(), mimeType, deviceIp, manufacturer, modeDesc, modeName);
    }

    /**
     * Returns true only for a DLNA player whose browse info has no uid, after sending the DLNA
     * report. The mime type is copied from the source (playerInfo) only for 101–103, and is 0
     * otherwise.
     */
    private boolean canPlayDlnaPush(BasePlayer player) {
        if (player instanceof DlnaPlayer) {
            if (player.browseInfo != null && TextUtils.isEmpty(player.browseInfo.getUid())) {
                String modeDesc = "";
                String modeName = "";
                String manufacturer = "";
                int mimeType = 0;
                LelinkPlayerInfo dataSource = playerInfo;
                if (dataSource != null) {
                    switch (dataSource.getType()) {
                        case 101:
                            mimeType = 101;
                            break;
                        case 102:
                            mimeType = 102;
                            break;
                        case 103:
                            mimeType = 103;
                            break;
                    }
                }
                // Missing extras leave the manufacturer and mode fields empty.
                Map<String, String> extraData = player.browseInfo.getExtras();
                if (extraData != null) {
                    manufacturer = extraData.get("manufacturer");
                    modeDesc = extraData.get("dlna_mode_desc");
                    modeName = extraData.get("dlna_mode_name");
                }
                String url = player.browseInfo.getUrl();
                SourceDataReport.getInstance().onPushDlnaSend(player.pushId, player.sessionId, 1, url, manufacturer, mimeType, modeDesc, modeName);
                return true;
            }
        }
        return false;
    }

    @Override
    public void stop() {
        Logger.i(TAG, "  -- > stop ");
        // Like pause, this stops only currentPlayer when one is set and leaves the pool players
        // running.
        if (currentPlayer != null) {
            currentPlayer.stop();
            return;
        }
        List<LelinkService> services = servicePool.getServices();
        for (int i = 0; i < services.size(); i++) {
            if (services.get(i).getPlayer() != null && services.get(i).isConnected()) {
                services.get(i).getPlayer().stop();
            }
        }
    }

    public boolean canSupportType(int type) {
        // Any non-mirror type is supported. Mirror type 2 depends on currentPlayer, and a null
        // currentPlayer fails both instanceof checks and gives false.
        if (type != 2) {
            return true;
        }
        try {
            if (isAirPlayOrDanmaku(currentPlayer)) {
                return true;
            }
            if (isDefaultPlayerSupported(currentPlayer)) {
                return true;
            }
        } catch (Exception e) {
            Logger.e(TAG, e);
        }
        return false;
    }

    private boolean canPlayLocally(LelinkServiceInfo serviceInfo) {
        boolean supported = false;
        if (serviceInfo != null) {
            // Local media needs a device found in the pool whose player is DLNA, AirPlay or
            // Danmaku. A DefaultPlayer doesn't qualify here.
            LelinkService service = findDevice(serviceInfo);
            if (service != null && service.getPlayer() != null) {
                if (service.getPlayer() instanceof DlnaPlayer) {
                    supported = true;
                } else if (isAirPlayOrDanmaku(service.getPlayer())) {
                    supported = true;
                }
            }
        }
        return supported;
    }

    private boolean isAirPlayOrDanmaku(BasePlayer player) {
        boolean matches = false;
        if (player instanceof AirPlayPlayer || player instanceof DanmakuPlayer) {
            matches = true;
        }
        return matches;
    }

    private boolean isDefaultPlayerSupported(BasePlayer player) {
        // Requires both the DefaultPlayer type and the enabled feature switch.
        return player instanceof DefaultPlayer && FeatureUtil.isDefaultPlayerEnabled();
    }

    private boolean canPlayOnline(LelinkServiceInfo serviceInfo, boolean playUrl) {
        boolean supported = false;
        if (serviceInfo != null) {
            LelinkService service = findDevice(serviceInfo);
            if (service != null && service.getPlayer() != null) {
                if (playUrl) {
                    supported = true;
                } else if (isAirPlayOrDanmaku(service.getPlayer())) {
                    supported = true;
                } else if (service.getPlayer() instanceof DlnaPlayer) {
                    supported = true;
                }
            }
        }
        return supported;
    }

    private LelinkService findDevice(LelinkServiceInfo serviceInfo) {
        LelinkService service = null;
        try {
            // Returns the first pool service that matches when isSameService is called with true
            // as its third argument, whereas disConnect and start pass false. It returns null when
            // nothing matches or reading the pool throws.
            List<LelinkService> devList = servicePool.getServices();
            for (int i = 0; i < devList.size(); i++) {
                if (devList.get(i).getServiceInfo() != null) {
                    if (servicePool.isSameService(serviceInfo, devList.get(i).getServiceInfo(), true)) {
                        Logger.i(TAG, serviceInfo.toString() + " devList : " + devList.get(i).getServiceInfo().toString());
                        service = devList.get(i);
                        break;
                    }
                }
            }
        } catch (Exception e) {
            Logger.e(TAG, e);
        }
        return service;
    }


    public void startCloudMirror(String url, String id, String uid, String appid) {
        // The current cast is stopped before the cloud mirror starts. Without a registered
        // manager, the cast is still stopped and nothing new starts.
        stop();
        CloudMirrorManager instance = CloudMirrorProvider.getManager();
        if (instance != null) {
            instance.startPlayCloudMirror(context, url, id, uid, appid);
        }
    }


    /**
     * Registered with the push client in the constructor. Events reach cloudMirrorListener only
     * after option 1179651 sets it; until then they are dropped.
     */
    public ICloudMirrorPlayListener cloudMirrorCallback = new ICloudMirrorPlayListener() {

        @Override
        public void onCloudMirrorStart(String url, String qr, String id, String uid, String appid) {
            if (cloudMirrorListener != null) {
                cloudMirrorListener.onCloudMirrorStart(url, qr, id, uid, appid);
            }
        }

        @Override
        public void onCloudMirrorStop() {
            if (cloudMirrorListener != null) {
                cloudMirrorListener.onCloudMirrorStop();
            }

        }
    };

    /**
     * 增加云镜像的设备列表
     *
     * @param arrayList
     */
    private void addCloudMirrorDevice(List<LelinkServiceInfo> arrayList) {
        Logger.i(TAG, "addCloudMirrorDevice");
        if (arrayList == null || arrayList.isEmpty()) {
            return;
        }
        // The given list itself becomes the queue, not a copy, so connectCloudMirrorDevice removes
        // from and appends to the caller's list.
        cloudMirrorDevices = arrayList;
        if (currentDevice != null) {
            // A current device that is a connected IMConnectService keeps running. Any other
            // current device is released and replaced by the next device in the queue.
            if (currentDevice instanceof IMConnectService && currentDevice.isConnected()) {
                // A connected internet device is kept as it is.
            } else {
                currentDevice.release();
                currentDevice = null;
                currentPlayer = null;
                connectCloudMirrorDevice();
            }
        } else {
            connectCloudMirrorDevice();
        }
    }

    private void removeCloudMirrorDevice(List<LelinkServiceInfo> arrayList) {
        Logger.i(TAG, "removeCloudMirrorDevice");
    }

    private void reportMonitor(final LelinkPlayerInfo playerInfo, final String uid, final int connectType, final String sessionId) {
        // A source without monitors sends no third-party monitor request.
        if (playerInfo.getMonitors() == null || playerInfo.getMonitors().size() <= 0) {
            Logger.i(TAG, "set3rdMonitor monitors is empty");
            return;
        }
        Session.getInstance().get3rdDataReport().requestMonitor(playerInfo, uid, connectType, sessionId);
    }

    public ILogReportReceicedListener logReportListener = new ILogReportReceicedListener() {

        @Override
        public void onReceive(String msg) {
            try {
                Logger.i(TAG, "receive im msg upload log");
                JSONObject jsonObject = new JSONObject(msg);
                // optString turns missing keys into empty strings. eid is passed to the upload in
                // a different argument slot from the id generated in option 1048659.
                String euqid = jsonObject.optString("eid");
                String errormessage = jsonObject.optString("et");
                Logger.uploadLog(context, CloudAPI.sLogReportUrl, euqid, null, errormessage, "", new UploadLogCallback() {

                    @Override
                    public void uploadStatus(int status) {
                        Logger.i(TAG, "uploadStatus i =" + status);
                    }
                });
                Logger.i(TAG, "logReportReceicedListener eid =" + euqid);
                JSONObject mirrorJson = new JSONObject();
                // Without a currentPlayer this line throws after the upload has started, and the
                // exception is logged.
                mirrorJson.put("uid", currentPlayer.deviceInfo.getUid());
                mirrorJson.put("manifestVer", 1);
                mirrorJson.put("eid", euqid);
                sendRelevantInfo(21, mirrorJson.toString());
            } catch (Exception e) {
                Logger.e(TAG, e);
            }
        }
    };

    private void reportLiveConnect(List<LelinkServiceInfo> lelinkServiceInfos, LelinkServiceInfo serviceInfo) {
        // Builds one entry per service info in the form hasUid#ip#mac#manufacturer#url#sourceId
        // and joins the entries with commas, for example "1#ip#mac#maker#url#uid,0#ip#mac##url#".
        // An info without browse entries adds no fields but still gets its separating comma.
        if (lelinkServiceInfos == null || lelinkServiceInfos.size() == 0 || serviceInfo == null) {
            return;
        }
        Logger.i(TAG, "reportLiveConnect lelinkServiceInfos = " + lelinkServiceInfos.size());
        try {
            StringBuffer dll = new StringBuffer();
            for (int i = 0; i < lelinkServiceInfos.size(); i++) {
                LelinkServiceInfo lelinkServiceInfo = lelinkServiceInfos.get(i);
                Map<Integer, BrowseInfo> maps = lelinkServiceInfo.getBrowserInfos();
                if (maps != null && maps.size() > 0) {
                    String hasUid = "0";
                    String sourceId;
                    if (!TextUtils.isEmpty(lelinkServiceInfo.getUid())) {
                        hasUid = "1";
                        sourceId = lelinkServiceInfo.getUid();
                    } else {
                        sourceId = "";
                    }
                    String ip = "";
                    String macAddress = "";
                    String manufacturer = "";
                    String url = "";
                    // With several browse entries, later entries overwrite ip, mac and url.
                    // manufacturer changes only on DLNA entries (type 3) and otherwise keeps its
                    // earlier value.
                    for (Map.Entry<Integer, BrowseInfo> entry : maps.entrySet()) {
                        BrowseInfo browseInfo = entry.getValue();
                        if (browseInfo != null) {
                            String macString = browseInfo.getExtras().get("devicemac");
                            macAddress = TextUtils.isEmpty(macString) ? "" : macString;
                            ip = browseInfo.getIp();
                            // DLNA entries report the manufacturer and their own url
                            if (browseInfo.getType() == 3) {
                                String manufacturerString = browseInfo.getExtras().get("manufacturer");
                                manufacturer = TextUtils.isEmpty(manufacturerString) ? "" : manufacturerString;
                                url = browseInfo.getUrl();
                                // '#' separates the fields, so it is removed from DLNA urls.
                                if (url.contains("#")) {
                                    url = url.replace("#", "");
                                }
                            } else {
                                url = browseInfo.getExtras().get("u");
                            }
                        }
                    }

                    dll.append(hasUid);
                    dll.append("#");
                    dll.append(ip);
                    dll.append("#");
                    dll.append(macAddress);
                    dll.append("#");
                    dll.append(manufacturer);
                    dll.append("#");
                    dll.append(url);
                    dll.append("#");
                    dll.append(sourceId);
                }
                if (i < lelinkServiceInfos.size() - 1) {
                    dll.append(",");
                }
            }
            // A report is built only when the string differs from the last one, and is sent only
            // if the target device is in the pool. lastLiveReport updates even when no service is
            // found.
            if (TextUtils.isEmpty(lastLiveReport) || !TextUtils.equals(lastLiveReport, dll.toString().trim())) {
                lastLiveReport = dll.toString().trim();
                Logger.i(TAG, "reportLiveConnect dll = " + lastLiveReport);
                LelinkService service = servicePool.findService(serviceInfo);
                if (service != null) {
                    SourceDataReport.getInstance().onReceiverLive(service.getSessionId(), lastLiveReport);
                }
            }
        } catch (Exception e) {
            Logger.e(TAG, e);
        }
    }

    @Override
    public void sendRelevantInfo(int type, Object... params) {
        List<LelinkService> services = servicePool.getServices();
        if (services != null) {
            try {
                // params[0] must be JSON text with a uid. Every pool service with that uid and a
                // protocol handler receives the original params. Bad JSON or empty params are
                // logged, and nothing is sent.
                JSONObject jsonObject = new JSONObject(String.valueOf(params[0]));
                String uid = jsonObject.optString("uid");
                for (LelinkService service : services) {
                    if (TextUtils.equals(uid, service.getServiceInfo().getUid()) && service.protocolHandler != null) {
                        service.protocolHandler.sendRelevantInfo(type, params);
                    }
                }
            } catch (Exception e) {
                Logger.e(TAG, e);
            }
        }
    }
}
