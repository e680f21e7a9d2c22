/*
 * Chooses the protocol used to connect a device and falls back when a connection fails.
 * selectAndConnect picks a link type from the device's browse entries, and connect builds the
 * matching service and hands it the controller's listeners. Each service's fail listener tries the
 * next available entry and ends in handleDisconnect. refreshBrowserInfos needs setServiceInfo
 * first, and it schedules a main-thread retry when entry 1 is not yet present.
 */
package com.hpplay.sdk.source.service;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import com.hpplay.sdk.source.api.IConnectListener;
import com.hpplay.sdk.source.api.IRelevantInfoListener;
import com.hpplay.sdk.source.browse.api.LelinkServiceInfo;
import com.hpplay.sdk.source.browse.data.BrowseInfo;
import com.hpplay.sdk.source.log.Logger;

import java.util.Map;

public class LinkServiceController {

    public int mode;
    public Context context;
    public static final String TAG = "LinkServiceController";
    public LelinkServiceInfo serviceInfo;
    public IConnectListener connectListener;
    public BrowseInfo browserInfo;
    public Map<Integer, BrowseInfo> browserInfos;
    public IRelevantInfoListener relevantInfoListener;
    /**
     * Link type that connect dispatches on: 1 lelink, 3 DLNA, 4 internet, 5 new lelink, 0 none.
     */
    public int linkType;
    public static final int MSG_RETRY = 10;
    public Handler handler;

    public LinkServiceController(Context context) {
        this.context = context;

        // Runs on the main looper for any message. It reconnects only once entry 1 has appeared,
        // so a retry does nothing if the device still lacks it.
        handler = new Handler(context.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                if (browserInfos != null && browserInfos.get(1) != null) {
                    selectAndConnect();
                }
                super.handleMessage(msg);
            }
        };
    }

    private void connectLelink() {
        LelinkConnectService service = new LelinkConnectService();
        service.setServiceInfo(serviceInfo);
        service.setContext(context);
        service.setConnectListener(connectListener);
        // Lelink falls back to the DLNA entry first, then to internet, and otherwise passes the
        // error to handleDisconnect. The entries are read when the failure arrives, so a refresh
        // in between changes the choice.
        service.setFailListener(new LelinkService.ConnectFailedListener() {
            @Override
            public void onConnectFailed(int error) {
                browserInfo = browserInfos.get(3);
                if (browserInfo != null) {
                    linkType = 3;
                    connect();
                    return;
                }
                browserInfo = browserInfos.get(4);
                if (browserInfo != null) {
                    linkType = 4;
                    connect();
                    return;
                }
                handleDisconnect(error);
            }
        });
        service.start();
    }

    private void connectDlna() {
        DlnaLinkService service = new DlnaLinkService();
        service.setContext(context);
        service.setServiceInfo(serviceInfo);
        // DLNA falls back only to internet. Without entry 4, the failure is final.
        service.setFailListener(new LelinkService.ConnectFailedListener() {
            @Override
            public void onConnectFailed(int errorCode) {
                browserInfo = browserInfos.get(4);
                if (browserInfo != null) {
                    linkType = 4;
                    connect();
                } else {
                    Logger.e(TAG, "dlna onConnectFailed im connect failed");
                    handleDisconnect(errorCode);
                }
            }
        });
        service.setConnectListener(connectListener);
        service.start();
    }

    private void connectNewLelink() {
        NewLelinkService newLelinkService = new NewLelinkService();
        newLelinkService.setServiceInfo(serviceInfo);
        newLelinkService.setContext(context);
        newLelinkService.setConnectListener(connectListener);
        newLelinkService.setRelevantInfoListener(relevantInfoListener);
        newLelinkService.setFailListener(new LelinkService.ConnectFailedListener() {
            @Override
            public void onConnectFailed(int errorCode) {
                // these errors end the attempt without falling back to another link type
                if (errorCode == 212013
                        || errorCode == 212015
                        || errorCode == 212014
                ) {
                    return;
                }

                // Other errors fall back as the lelink path does: DLNA, then internet, then
                // handleDisconnect.
                browserInfo = browserInfos.get(3);
                if (browserInfo != null) {
                    linkType = 3;
                    connect();
                } else {
                    browserInfo = browserInfos.get(4);
                    if (browserInfo != null) {
                        linkType = 4;
                        connect();
                    } else {
                        handleDisconnect(errorCode);
                    }
                }
            }
        });
        newLelinkService.start();


    }

    /**
     * Each branch logs browserInfo's name, so browserInfo must be non-null for types 1, 3, 4 and
     * 5. selectAndConnect and the fail listeners set it before calling. Any other linkType does
     * nothing.
     */
    public void connect() {
        if (linkType == 1) {
            Logger.e(TAG, "connect name:" + browserInfo.getName() + " type:LINK_TYPE_LELINK");
            connectLelink();
        } else if (linkType == 3) {
            Logger.e(TAG, "connect name:" + browserInfo.getName() + " type:LINK_TYPE_DLNA");
            connectDlna();
        } else if (linkType == 4) {
            Logger.e(TAG, "connect name:" + browserInfo.getName() + " type:LINK_TYPE_INTERNET");
            connectInternet();
        } else if (linkType == 5) {
            Logger.e(TAG, "connect name:" + browserInfo.getName() + " type:LINK_TYPE_NEW_LELINK");
            connectNewLelink();
        }
    }

    public void connectInternet() {
        IMConnectService service = new IMConnectService();
        service.setServiceInfo(serviceInfo);
        service.setContext(context);
        service.setRelevantInfoListener(relevantInfoListener);
        // Internet is the last fallback, so any failure here goes straight to handleDisconnect.
        service.setFailListener(new LelinkService.ConnectFailedListener() {
            @Override
            public void onConnectFailed(int errorCode) {
                Logger.e(TAG, "im onConnectFailed im connect failed ");
                handleDisconnect(errorCode);
            }
        });
        service.setConnectListener(connectListener);
        service.start();
    }


    /**
     * Errors 212013, 212014 and 212015 are reported with 212000 as the first code, and every other
     * error with 212010. The device is marked disconnected even when no listener is set.
     */
    private void handleDisconnect(int errorCode) {
        if (serviceInfo != null) {
            serviceInfo.setConnect(false);
        }
        if (errorCode == 212013
                || errorCode == 212015
                || errorCode == 212014) {
            if (connectListener != null) {
                connectListener.onDisconnect(serviceInfo, 212000, errorCode);
            }
        } else {
            if (connectListener != null) {
                connectListener.onDisconnect(serviceInfo, 212010, errorCode);
            }
        }

    }

    public void setMode(int mode) {
        this.mode = mode;
    }

    public void setServiceInfo(LelinkServiceInfo serviceInfo) {
        this.serviceInfo = serviceInfo;
    }

    public void setConnectListener(IConnectListener connectListener) {
        this.connectListener = connectListener;
    }

    /**
     * Needs serviceInfo set first. Any pending retry is cancelled. When entry 1 is missing, a new
     * retry is posted 3000 ms later, while selectAndConnect still runs now with entry 3 or 4. A
     * null map does nothing.
     */
    public void refreshBrowserInfos() {
        browserInfos = serviceInfo.getBrowserInfos();
        if (browserInfos != null) {
            browserInfo = browserInfos.get(1);
            handler.removeMessages(MSG_RETRY);
            if (browserInfo == null) {
                handler.sendEmptyMessageDelayed(MSG_RETRY, 3000);
            }
            selectAndConnect();
        }
    }


    public void setRelevantInfoListener(IRelevantInfoListener relevantInfoListener) {
        this.relevantInfoListener = relevantInfoListener;
    }

    /**
     * Priority is 1, then 3, then 4. If none is present, linkType is 0 and connect() does
     * nothing.
     */
    public void selectAndConnect() {
        // With a null map, linkType and browserInfo keep their previous values, so connect repeats
        // the last link type.
        if (browserInfos != null) {
            browserInfo = browserInfos.get(1);
            if (browserInfo != null) {
                String version = browserInfo.getExtras().get("vv");
                // Only a "vv" extra equal to "2" picks new lelink (5). An absent or other value
                // keeps lelink (1).
                if (!TextUtils.isEmpty(version) && TextUtils.equals(version, "2")) {
                    linkType = 5;
                } else {
                    linkType = 1;
                }
            } else {
                browserInfo = browserInfos.get(3);
                if (browserInfo != null) {
                    linkType = 3;
                } else {
                    browserInfo = browserInfos.get(4);
                    if (browserInfo != null) {
                        linkType = 4;
                    } else {
                        linkType = 0;
                    }
                }
            }
        }
        connect();
    }
}
