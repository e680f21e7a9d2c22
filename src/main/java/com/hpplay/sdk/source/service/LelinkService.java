/*
 * Holds the lifecycle and reporting shared by every connection type. Subclasses supply the
 * protocol type, the player and the service info. start stamps a new session and start time.
 * onConnectResult snapshots the device info, assigns a fresh connectionId, reports, registers the
 * device and the service, tags the platform and only then notifies the listener.
 * reportConnectStatus turns the protocol type into report codes. retryDelay, checkInterval and
 * failCount hold keep-alive state for subclass check loops.
 */
package com.hpplay.sdk.source.service;

import android.content.Context;
import android.text.TextUtils;

import com.hpplay.sdk.source.api.IConnectListener;
import com.hpplay.sdk.source.api.IRelevantInfoListener;
import com.hpplay.sdk.source.browse.api.LelinkServiceInfo;
import com.hpplay.sdk.source.browse.data.BrowseInfo;
import com.hpplay.sdk.source.browse.impl.LelinkDeviceManager;
import com.hpplay.sdk.source.common.cloud.SourceDataReport;
import com.hpplay.sdk.source.log.Logger;
import com.hpplay.sdk.source.utils.UrlUtil;
import com.hpplay.sdk.source.player.BasePlayer;
import com.hpplay.sdk.source.protocol.LelinkConnection;

import java.util.Map;
import java.util.UUID;

/**
 * Base for one connection attempt. start opens a session and reports the start. onConnectResult
 * publishes success to the device manager, the pool and the listener. release stops the service
 * and removes it from the pool.
 */
public abstract class LelinkService {

    public static final String TAG = "ILelinkService";

    public static final int TYPE_LELINK = 1;
    public static final int TYPE_AIRPLAY = 2;
    public static final int TYPE_DLNA = 3;

    public String sessionId;
    /**
     * Set fresh by each onConnectResult. The pool's removeService matches services by this value.
     */
    public String connectionId;
    /**
     * Keep-alive state: the sleep in milliseconds, the interval in seconds (starting at 10) and
     * the count of consecutive failures.
     */
    public int retryDelay;
    public int checkInterval = 10;
    public int failCount = 0;
    public long startTime;
    public static final int STATUS_FAILED = 0;
    public static final int STATUS_START = 1;
    public static final int STATUS_CONNECTED = 2;
    public static final int STATUS_RECONNECT = 3;

    public static final int ERROR_DEFAULT = 6;
    public static final int ERROR_IM = 401;
    public static final int ERROR_TIMEOUT = 408;

    public static final String PLATFORM_IOS = "ios";
    public static final String PLATFORM_MAC_OS = "Mac Os";
    public static final String PLATFORM_PC = "pc";
    public static final String PLATFORM_H5 = "h5";
    public static final String PLATFORM_ANDROID = "android";
    public static final String PLATFORM_LINUX = "linux";


    /**
     * Set by release and cleared by start. onConnectResult and subclass callbacks check it to
     * ignore results that arrive after release.
     */
    public boolean stopped;
    public Context context;
    public LelinkServiceInfo serviceInfo;
    public LelinkConnection protocolHandler;
    public IConnectListener connectListener;
    public IRelevantInfoListener relevantInfoListener;
    public LelinkServiceInfo copiedInfo;

    public void setContext(Context context) {
        this.context = context;
    }


    public void setServiceInfo(LelinkServiceInfo serviceInfo) {
        this.serviceInfo = serviceInfo;
    }

    public void setConnectListener(IConnectListener connectListener) {
        this.connectListener = connectListener;
    }

    public void setRelevantInfoListener(IRelevantInfoListener relevantInfoListener) {
        this.relevantInfoListener = relevantInfoListener;
        // Forwarded only when a handler already exists. A handler created later does not get the
        // listener from here, only through the field.
        if (this.protocolHandler != null) {
            this.protocolHandler.setRelevantInfoListener(relevantInfoListener);
        }
    }

    public abstract LelinkServiceInfo getServiceInfo();

    public abstract void setFailListener(LelinkService.ConnectFailedListener failListener);

    public abstract BasePlayer getPlayer();

    public abstract boolean isConnected();

    public abstract int getProtocolType();

    public abstract void disconnect();

    public void start() {
        // Resetting stopped lets a released instance be started again. Every start gets a new
        // session id and restarts the clock used for the reported connect time.
        stopped = false;
        startTime = System.currentTimeMillis();
        sessionId = UrlUtil.createSessionId();
        Logger.e(TAG, "sessionId -- >" + sessionId);
        reportConnectStatus(STATUS_START, null, 1);
    }

    public void release() {
        // Removal goes through the pool's connectionId match. release itself notifies no listener.
        stopped = true;
        LelinkServicePool.getInstance().removeService(this);
    }

    public interface ConnectFailedListener {
        void onConnectFailed(int error);
    }

    public String getSessionId() {
        return sessionId;
    }

    public String getConnectionId() {
        return connectionId;
    }


    /**
     * Builds copiedInfo as a separate LelinkServiceInfo holding the identity fields and each
     * browse entry, re-added under the entry's own type. Any exception is logged and swallowed,
     * which can leave copiedInfo only partly filled.
     */
    public void updateServiceInfo() {
        try {
            if (serviceInfo != null) {
                copiedInfo = new LelinkServiceInfo();
                copiedInfo.setName(serviceInfo.getName());
                copiedInfo.setIp(serviceInfo.getIp());
                copiedInfo.setPort(serviceInfo.getPort());
                copiedInfo.setManufacturer(serviceInfo.getManufacturer());
                copiedInfo.setConnect(serviceInfo.isConnect());
                copiedInfo.setUid(serviceInfo.getUid());
                if (serviceInfo.getBrowserInfos() != null) {
                    for (int type : serviceInfo.getBrowserInfos().keySet()
                            ) {
                        copiedInfo.updateByBroserInfo(serviceInfo.getBrowserInfos().
                                get(type).getType(), serviceInfo.getBrowserInfos().get(type));
                    }
                }
            }
        } catch (Exception e) {
            Logger.logException(TAG, e);
        }

    }

    /**
     * Sends a failed status with a null message. The source is ERROR_IM (401) for an
     * IMConnectService and ERROR_DEFAULT (6) for any other service.
     */
    public void reportFailure() {
        reportConnectStatus(STATUS_FAILED, null,
                this instanceof IMConnectService ?
                        ERROR_IM : ERROR_DEFAULT);

    }

    /**
     * Connect time is measured from start: started at 1000 ms and reported at 3500 ms gives 2500.
     * Nothing is sent while serviceInfo is null.
     */
    private void reportConnectStatus(int status, String msg, int source) {
        long time = System.currentTimeMillis() - startTime;
        int protocolType = getProtocolType();
        int protocol;
        int type;
        // Protocols 1, 5 and 3 report type 3 with the same protocol number. Anything else, such as
        // 4, reports type 408 with protocol 4.
        if (protocolType == 1) {
            type = 3;
            protocol = 1;
        } else if (protocolType == 5) {
            type = 3;
            protocol = 5;
        } else if (protocolType == 3) {
            type = 3;
            protocol = 3;
        } else {
            type = 408;
            protocol = 4;
        }

        Logger.e(TAG, "connect complete status " + status + " protocl " + protocol + " connect time -- > " + time);
        if (serviceInfo != null) {
            SourceDataReport.getInstance().onConnect(type, protocol, source, time, sessionId, serviceInfo.getIp(), serviceInfo.getUid(), status, msg);
        }
    }

    public void onConnectSuccess(int protocolType) {
        onConnectResult(protocolType, 0);
    }

    /**
     * Does nothing once stopped or without serviceInfo. connectionId must be assigned before
     * addService, because the pool identifies services by it. The listener is notified last, after
     * the device manager, the pool and the platform tag are updated, and exceptions it throws are
     * only logged.
     */
    public void onConnectResult(int protocolType, int connectSourceType) {
        if(serviceInfo == null || stopped){
            return;
        }
        updateServiceInfo();
        connectionId = UUID.randomUUID().toString();
        reportConnectStatus(STATUS_CONNECTED, null,
                this instanceof IMConnectService ?
                        ERROR_IM : ERROR_DEFAULT);
        LelinkServiceInfo lelinkServiceInfo = getServiceInfo();
        // A device without a uid is not handed to LelinkDeviceManager, but the connection still
        // proceeds.
        if (lelinkServiceInfo == null || TextUtils.isEmpty(lelinkServiceInfo.getUid())) {
            Logger.e(TAG, "connectSuccess not upload to clod,becase uid is null");
        } else {
            LelinkDeviceManager.getInstance().addDevices(getServiceInfo());
            Logger.e(TAG, "connect device uid:" + lelinkServiceInfo.getUid() + " -> appId: " + lelinkServiceInfo.getAppId());
        }

        // This can release and replace an older pooled service for the same device.
        LelinkServicePool.getInstance().addService(this);

        reportPlatform(connectSourceType);

        LelinkServiceInfo serviceInfo = this.getServiceInfo();

        if (serviceInfo != null && connectListener != null) {
            try {
                serviceInfo.setConnect(true);
                connectListener.onConnect(serviceInfo, protocolType);
            } catch (Exception e) {
                Logger.logException(TAG, e);
            }
        }
    }

    /**
     * Tags only NewLelinkService instances. Codes 101 ios, 102 Mac Os, 103 pc, 104 h5 and 106
     * linux; any other code, including 0 from onConnectSuccess, gives android. The value goes into
     * the "pt" extra of browse entry 1. A non-empty map that lacks entry 1 throws inside the try,
     * and the exception is only logged.
     */
    private void reportPlatform(int connectSourceType) {

        try {
            LelinkServiceInfo lelinkServiceInfo = this.getServiceInfo();
            if (null == lelinkServiceInfo) {
                return;
            }
            if (this instanceof NewLelinkService) {
                String pt = PLATFORM_ANDROID;
                switch (connectSourceType) {
                    case 101:
                        pt = PLATFORM_IOS;
                        break;
                    case 102:
                        pt = PLATFORM_MAC_OS;
                        break;
                    case 103:
                        pt = PLATFORM_PC;
                        break;
                    case 104:
                        pt = PLATFORM_H5;
                        break;
                    case 106:
                        pt = PLATFORM_LINUX;
                        break;
                    default:
                        break;
                }

                Map<Integer, BrowseInfo> browseInfoMap = lelinkServiceInfo.getBrowserInfos();
                if (null != browseInfoMap && browseInfoMap.size() > 0) {
                    Map<String, String> map = browseInfoMap.get(1).getExtras();
                    if (null != map) {
                        map.put("pt", pt);
                    }
                }
            }
        } catch (Exception e) {
            Logger.logException(TAG, e);
        }
    }
}
