/*
 * Connects this device to a receiver over Lelink and then checks that the receiver stays
 * reachable. start reads browse entry 1. Without a usable "lelinkport" it connects on the "remote"
 * port, fetches the receiver's TXT data over HTTP, stores the ports in that entry and runs start
 * again; with one it connects on that port and sends a connect request carrying a JSON description
 * of this device. A successful reply, posted to a main-looper handler through resultListener,
 * creates a DanmakuPlayer, starts StateCheckThread polling every 3 s, and 200 ms later opens a
 * LelinkConnection whose reports come back through sourceRelevantListener and reportPlatform.
 * Failures go to handleConnectError, and release tears down the shared handler, clients and
 * listeners; the connect and HTTP callbacks return early once stopped is set.
 */
package com.hpplay.sdk.source.service;

import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import com.hpplay.common.asyncmanager.AsyncHttpParameter;
import com.hpplay.common.asyncmanager.AsyncHttpRequestListener;
import com.hpplay.common.asyncmanager.AsyncManager;
import com.hpplay.common.utils.DeviceUtil;
import com.hpplay.common.utils.ScreenUtil;
import com.hpplay.sdk.source.api.IConnectListener;
import com.hpplay.sdk.source.api.IRelevantInfoListener;
import com.hpplay.sdk.source.browse.api.LelinkServiceInfo;
import com.hpplay.sdk.source.browse.data.BrowseInfo;
import com.hpplay.sdk.source.common.store.Preference;
import com.hpplay.sdk.source.common.store.Session;
import com.hpplay.sdk.source.common.utils.HapplayUtils;
import com.hpplay.sdk.source.common.utils.KeepAliveUtitls;
import com.hpplay.sdk.source.log.Logger;
import com.hpplay.sdk.source.player.BasePlayer;
import com.hpplay.sdk.source.player.DanmakuPlayer;
import com.hpplay.sdk.source.protocol.AirplayClient;
import com.hpplay.sdk.source.protocol.LelinkConnection;
import com.hpplay.sdk.source.protocol.RequestBuilder;
import com.hpplay.sdk.source.protocol.ResultCallback;

import java.net.URLEncoder;

import org.json.JSONObject;

public class NewLelinkService extends LelinkService {
    public static final String TAG = "NewLelinkService";
    public static final String DNS_TXT_INFO_PATH = "/www.hpplay.com.cn/tv/app/DnsTxtInfo";
    /**
     * In this class these codes are only removed from the handler, never acted on, as
     * MessageHandler adds no behavior of its own.
     */
    public static final int MSG_CONNECT_TIMEOUT = 111;
    public static final int MSG_RELEVANT_TIMEOUT = 112;
    public static final int CODE_NONE = 0;

    /**
     * Created only when a connect reply succeeds; it stays null until then and again after
     * release.
     */
    public BasePlayer player;
    /**
     * Nulled by release, so this service cannot connect again once released.
     */
    public AirplayClient protocolClient = new AirplayClient();
    public BrowseInfo browserInfo;
    /**
     * Written by start and read by the check thread and the LelinkConnection, which both contact
     * this address and port.
     */
    public String hostAddress;
    public int port = 0;
    public int sequence = 0;
    /**
     * Set true when the check thread starts and false by release, which ends the thread's loop.
     */
    public boolean running;
    public StateCheckThread checkThread;
    /**
     * True after a successful connect reply or online check; false after disconnect, any error
     * path or the offline verdict.
     */
    public boolean connected;
    public ConnectFailedListener connectFailedListener;
    /**
     * Holds the Session MAC with "0x" in front. It is only set when the connect body is built.
     */
    public String macAddress;

    @Override
    public boolean isConnected() {
        return connected;
    }

    /**
     * Bound to the main looper, so every runnable posted here, including the connect result and
     * platform reports, runs on the UI thread.
     */
    public MessageHandler handler;

    @Override
    public void start() {
        super.start();
        handler = new MessageHandler(context);
        // Entry 1 is the browse info this service connects with. Without it start does nothing
        // more.
        browserInfo = serviceInfo.getBrowserInfos().get(1);
        if (browserInfo == null) {
            return;
        }
        hostAddress = browserInfo.getIp();
        try {
            // If parsing fails, port keeps its earlier value. That is 0 on the first call, or the
            // "remote" port when start is re-entered from fetchDnsTxtInfo.
            port = Integer.valueOf(browserInfo.getExtras().get("lelinkport"));
        } catch (Exception e) {
            Logger.exception(TAG, e);
        }

        //lelink-port < 1 或者为空，走老版的连接，否则走现在的连接
        if (port == 0 || port < 1) {
            try {
                port = Integer.valueOf(browserInfo.getExtras().get("remote"));
            } catch (Exception e) {
                Logger.exception(TAG, e);

            }
            // A successful plain connect does not mark the service connected; it only leads to the
            // TXT fetch and a second start.
            protocolClient.connect(hostAddress, port, new AirplayClient.AirplayResultListener() {
                @Override
                public void onResult(String result) {
                    if (stopped) return;
                    if (TextUtils.equals(result, "success")) {
                        fetchDnsTxtInfo();
                    } else {
                        handleConnectError(0);
                    }
                }
            });
        } else {
            // Here the socket connect is only the first step; the receiver's answer to the request
            // sent below arrives in resultListener.
            protocolClient.connect(hostAddress, port, new AirplayClient.AirplayResultListener() {
                @Override
                public void onResult(String result) {
                    if (stopped) return;
                    if (TextUtils.equals(result, "success")) {
                        String request = null;
                        String lelinkuser = "";
                        // The name sent is the saved "key_username" or else the Bluetooth name,
                        // URL-encoded. If either lookup throws, the empty string stays.
                        try {
                            lelinkuser = Preference.getInstance().get("key_username");
                            if (TextUtils.isEmpty(lelinkuser)) {
                                lelinkuser = URLEncoder.encode(DeviceUtil.getBluetoothName());
                            } else {
                                lelinkuser = URLEncoder.encode(lelinkuser);
                            }
                        } catch (Exception e) {
                            Logger.exception(TAG, e);
                        }
                        try {
                            int[] screenSize = ScreenUtil.getRelScreenSize(context);
                            String imei = Session.getInstance().getIMEI();

                            // JSONObject.put replaces an existing key, so sWidth and sHeight keep
                            // one value each in the body.
                            JSONObject jsonObject = new JSONObject();
                            jsonObject.put("lelinkVer", "HappyCast5,0/500.0");
                            jsonObject.put("sdkVer", "3.30.20");
                            jsonObject.put("name", lelinkuser);
                            jsonObject.put("cu", Session.getInstance().getUID());
                            jsonObject.put("hid", Session.getInstance().getHID());
                            jsonObject.put("appID", Session.getInstance().appKey);
                            jsonObject.put("sWidth", screenSize[0]);
                            jsonObject.put("sHeight", screenSize[1]);
                            // A failure in this inner block only drops the fields after it here;
                            // the remaining fields are still added below.
                            try {
                                jsonObject.put("uuid", imei);
                                jsonObject.put("mac", Session.getInstance().getMac());
                                jsonObject.put("appVer", HapplayUtils.getAppVersion(context));
                                macAddress = "0x" + Session.getInstance().getMac();
                            } catch (Exception e) {
                                Logger.exception(TAG, e);
                            }
                            jsonObject.put("OSVer", Build.VERSION.SDK_INT);
                            jsonObject.put("model", "" + Build.MANUFACTURER + " " + Build.MODEL);
                            jsonObject.put("platform", "100");
                            jsonObject.put("sWidth", screenSize[0]);
                            jsonObject.put("sHeight", screenSize[1]);
                            jsonObject.put("vuuid", Preference.getInstance().get("key_uuid"));
                            jsonObject.put("vsession", Preference.getInstance().get("key_session"));
                            jsonObject.put("tid", Session.getInstance().tid);
                            jsonObject.put("uid", Session.getInstance().getUID());
                            jsonObject.put("s_oaid", DeviceUtil.getOAID(context));

                            // build(true) yields the header block, and the JSON text is appended
                            // to it as the body. Content-Length is the JSON string's character
                            // count.
                            request = new RequestBuilder()
                                    .requestLine()
                                    .connectCommand()
                                    .userAgent("HappyCast5,0/500.0")
                                    .contentType("application/json")
                                    .sessionId(getSessionId())
                                    .clientUid(Session.getInstance().getUID())
                                    .sequence(sequence + "")
                                    .contentLength(jsonObject.toString().length() + "")
                                    .build(true);
                            request += jsonObject.toString();

                        } catch (Exception e) {
                            Logger.exception(TAG, e);
                        }
                        // If anything above threw before the assignment, request is still null and
                        // nothing is sent.
                        if (!TextUtils.isEmpty(request)) {
                            Logger.e(TAG, "--->" + request);
                            protocolClient.send(resultListener, request.getBytes());
                        }
                    } else {
                        handleConnectError(0);
                    }
                }
            });
        }

    }

    @Override
    public int getProtocolType() {
        // The same value is passed to onConnectResult in reportPlatform.
        return 5;
    }

    @Override
    public LelinkServiceInfo getServiceInfo() {
        return serviceInfo;
    }

    @Override
    public void disconnect() {
        // Unlike the error paths, this calls no listener; it only clears the flag and tears down.
        connected = false;

        release();
    }

    @Override
    public void setFailListener(ConnectFailedListener failListener) {
        connectFailedListener = failListener;
    }

    @Override
    public synchronized void release() {
        // Synchronized like startCheckThread and cancelConnectTimeout, so these do not interleave
        // on the same service.
        super.release();
        if (player != null) {
            // The player is detached from the connection before it is stopped and released.
            player.setConnection(null);
            if (player.playing) {
                player.stop();
            }
            player.release();
            player = null;
        }
        // Clearing running ends the check loop at its next test; the interrupt cuts its 3 s sleep
        // short.
        running = false;
        if (checkThread != null)
            checkThread.interrupt();
        // Removing all callbacks drops a pending delayed LelinkConnection setup and any queued
        // reportPlatform posts; reportPlatform then sees null and posts nothing.
        if (handler != null) {
            handler.removeCallbacksAndMessages(null);
            handler = null;
        }
        if (protocolClient != null) {
            protocolClient.release();
            protocolClient = null;
        }
        // The connection is released but the field is not nulled, unlike protocolClient.
        if (protocolHandler != null) {
            protocolHandler.release();
        }
        // With connectListener null, a resultListener runnable already queued returns without
        // acting.
        serviceInfo = null;
        browserInfo = null;
        connectListener = null;
    }

    @Override
    public BasePlayer getPlayer() {
        return player;
    }

    /**
     * handleMessage adds nothing, so messages sent here only serve as tokens that removeMessages
     * can cancel.
     */
    public class MessageHandler extends Handler {
        public MessageHandler(Context context) {
            super(context.getMainLooper());
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
        }
    }

    private void fetchDnsTxtInfo() {
        // port still holds the "remote" value here, because this is only reached from the older
        // connect path.
        String url = "http://" + browserInfo.getIp() + ":" + port + DNS_TXT_INFO_PATH;
        AsyncHttpParameter parameter = new AsyncHttpParameter(url, null);
        AsyncManager.getInstance().exeHttpTask(parameter, new AsyncHttpRequestListener() {
            @Override
            public void onRequestResult(AsyncHttpParameter parameter) {
                if (stopped) return;
                AsyncHttpParameter.Out out = parameter.out;
                // Only resultType 0 counts as success; a success with an empty body does nothing
                // further and reports no error.
                if (out.resultType == 0) {
                    String result = out.result;
                    if (!TextUtils.isEmpty(result)) {
                        Logger.e(TAG, "get local info success  " + result);
                        // A missing "leLinkTxt", "lelinkport", "airplay" or "raop" key throws
                        // here. It is only logged, so start is not re-entered and no error
                        // callback runs.
                        try {
                            JSONObject localInfo = new JSONObject(result);
                            JSONObject leLinkTxt = localInfo.getJSONObject("leLinkTxt");
                            String lelinkport = leLinkTxt.getString("lelinkport");
                            String airplay = leLinkTxt.getString("airplay");
                            String raop = leLinkTxt.getString("raop");
                            if (serviceInfo.getBrowserInfos() != null && serviceInfo.getBrowserInfos().get(1) != null) {
                                serviceInfo.getBrowserInfos().get(1).getExtras().put("airplay", airplay);
                                serviceInfo.getBrowserInfos().get(1).getExtras().put("lelinkport", lelinkport);
                                serviceInfo.getBrowserInfos().get(1).getExtras().put("raop", raop);
                            }
                            // Re-entering start creates a new handler and re-reads the port from
                            // the extras written just above.
                            start();
                        } catch (Exception e) {
                            Logger.exception(TAG, e);
                        }
                    }
                } else {
                    Logger.e(TAG, "get local info failed");
                    handleConnectError(0);
                }
            }
        });
    }

    /**
     * Code 0 comes from the connect and HTTP paths; the three codes below come only from
     * sourceRelevantListener.
     */
    private void handleConnectError(int platformCode) {
        connected = false;
        // These three codes come from sourceRelevantListener. They go straight to onDisconnect and
        // skip the fallback check below.
        if (platformCode == 212014 || platformCode == 212015 || platformCode == 212013) {
            connectListener.onDisconnect(serviceInfo, 212000, platformCode);
            return;
        } else {
            // Entries 3 and 4 are the mirror and audio browse infos. If either exists, the device
            // stays marked connected and only the fail listener hears 212011.
            cancelConnectTimeout();
            //获取其他类型的bloser，如果存在失败不停止带你
            BrowseInfo mirror = serviceInfo.getBrowserInfos().get(3);
            BrowseInfo audio = serviceInfo.getBrowserInfos().get(4);
            //不存在其他协议
            if (audio == null && mirror == null) {
                serviceInfo.setConnect(false);
                if (connectListener != null) {
                    connectListener.onDisconnect(serviceInfo, 212010, 212011);
                }
            } else {
                //存在其他协议，仅仅提示
                if (connectFailedListener != null) {
                    connectFailedListener.onConnectFailed(212011);
                }
            }

        }
    }

    public class StateCheckThread extends Thread {
        public KeepAliveUtitls keepAlive;
        /**
         * Starts at -1, so the first online result makes it 0 and logs; after that every tenth
         * success logs.
         */
        public int onlineCheckCount = -1;

        public StateCheckThread() {
            setName("serviceCheckLelink");
            keepAlive = new KeepAliveUtitls();
        }

        @Override
        public void run() {
            super.run();
            running = true;
            // stopped also ends the loop when release() came before this thread ran.
            while (running && !stopped) {
                // Read once per pass so that release nulling serviceInfo mid-pass leaves this copy
                // intact; the disconnect runnable below uses it too.
                LelinkServiceInfo info = serviceInfo;
                if (info != null) {
                    try {
                        // 检查tv是否在线
                        if (KeepAliveUtitls.tcpCheckTvState(info.getName(), hostAddress, port)) {
                            connected = true;
                            failCount = 0;
                            onlineCheckCount++;
                            if (onlineCheckCount % 10 == 0)
                                Logger.e(TAG, "state is online");
                        } else {
                            // The device counts as offline only once failCount is above 2. A
                            // success resets failCount.
                            if (failCount > 2) {
                                if (connectListener != null) {
                                    Logger.e(TAG, "Lelink state is offline");
                                    serviceInfo.setConnect(false);
                                    final IConnectListener listener = connectListener;
                                    // Posted on a handler of its own, as release() below clears
                                    // this service's handler and listener.
                                    new Handler(context.getMainLooper()).post(new Runnable() {
                                        @Override
                                        public void run() {
                                            try {
                                                listener.onDisconnect(info, 212000, 212001);
                                            } catch (Exception e) {
                                                Logger.exception(TAG, e);
                                            }
                                        }
                                    });

                                }
                                connected = false;
                                release();
                            }
                            // Incremented after the check. Counting from 0, failures one to three
                            // raise it to 3, and the fourth failure in a row reports offline,
                            // after three 3 s sleeps.
                            failCount++;
                        }
                    } catch (Exception e) {
                        Logger.exception(TAG, e);
                    }
                    try {
                        // After release ran on this same thread it has interrupted itself, so this
                        // sleep throws at once and the loop then ends as running is false.
                        sleep(3000);
                    } catch (InterruptedException e) {
                        Logger.exception(TAG, e);
                    }
                }
            }
            // Reached only when running is false or stopped is set.
            keepAlive = null;
        }
    }

    /**
     * Called with the receiver's reply to the connect request sent in start. All handling is moved
     * onto the main-looper handler.
     */
    public ResultCallback resultListener = new ResultCallback() {
        @Override
        public void onResult(final String result) {
            if (stopped) return;
            try {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (NewLelinkService.this.connectListener == null) {
                            return;
                        }
                        // Either the literal "success" or any reply text that contains "200" is
                        // taken as accepted.
                        if (TextUtils.equals(result, "success") || (!TextUtils.isEmpty(result) && result.contains("200"))) {
                            connected = true;
                            player = new DanmakuPlayer();
                            Logger.e(TAG, "LelinkSessionid:" + getSessionId());
                            player.setSessionId(getSessionId());
                            player.init(context, browserInfo, serviceInfo);
                            Logger.e("LelinkPassthroughChannel", "connect result over " + " success");

                            // Runs on each accepted reply, but startCheckThread creates at most
                            // one thread per service.
                            startCheckThread();
                            if (handler != null) {
                                // The LelinkConnection opens 200 ms after the player is set up. It
                                // uses the same host, port and session id, and is then attached to
                                // the player.
                                handler.postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        protocolHandler = new LelinkConnection();
                                        protocolHandler.setContext(context);
                                        protocolHandler.setRelevantInfoListener(sourceRelevantListener);
                                        protocolHandler.connect(hostAddress, port, getSessionId(), new IConnectListener() {
                                            @Override
                                            public void onConnect(LelinkServiceInfo lelinkServiceInfo, int platformCode) {
                                                reportPlatform(platformCode);
                                            }

                                            @Override
                                            public void onDisconnect(LelinkServiceInfo lelinkServiceInfo, int what, int extra) {
                                                // A disconnect of this connection is reported as
                                                // platform result 0, the same as state 2 below.
                                                reportPlatform(0);
                                            }
                                        });
                                        player.setConnection(protocolHandler);
                                    }
                                }, 200);
                            }
                        } else {
                            handleConnectError(0);
                        }
                    }
                });
            } catch (Exception e) {
                Logger.exception(TAG, e);
            }

        }
    };

    public IRelevantInfoListener sourceRelevantListener = new IRelevantInfoListener() {
        @Override
        public void onSendRelevantInfoResult(int action, String report) {
            // Only action 3 is handled here; other actions go on to the app's listener. With optInt
            // a missing "st" gives 0, so it takes the last branch. A missing "std" there gives 212013.
            if (action == 3) {
                try {
                    if (handler != null) {
                        handler.removeMessages(MSG_RELEVANT_TIMEOUT);
                    }
                    JSONObject repObj = new JSONObject(report);
                    int state = repObj.optInt("st");
                    int stateDetail = repObj.optInt("std");
                    Logger.e(TAG, "----------> " + state + "  stateDetail " + stateDetail);
                    // Worked example: {"st":0,"std":3} reaches the last branch and calls
                    // handleConnectError(212015), which calls onDisconnect(serviceInfo, 212000,
                    // 212015).
                    if (state == 2) {
                        reportPlatform(0);
                    } else if (state == 1) {
                        // State 1 ends with disconnect code 212012 and skips handleConnectError,
                        // so the connect timeout is not cancelled here.
                        connected = false;
                        if (connectListener != null)
                            connectListener.onDisconnect(serviceInfo, 212012, 0);
                    } else {
                        if (stateDetail == 1) {
                            handleConnectError(212014);
                        } else if (stateDetail == 3) {
                            handleConnectError(212015);
                        } else {
                            handleConnectError(212013);
                        }
                    }
                } catch (Exception e) {
                    Logger.exception(TAG, e);
                }
            } else if (relevantInfoListener != null) {
                relevantInfoListener.onSendRelevantInfoResult(action, report);
            }
        }

        @Override
        public void onReverseInfoResult(int action, String result) {
            if (relevantInfoListener != null) {
                relevantInfoListener.onReverseInfoResult(action, result);
            }
        }
    };

    /**
     * The connection keeps sourceRelevantListener, which hands on to this listener what it does
     * not handle itself.
     */
    @Override
    public void setRelevantInfoListener(IRelevantInfoListener relevantInfoListener) {
        this.relevantInfoListener = relevantInfoListener;
    }

    /**
     * checkThread is never nulled, not even by release, so each service starts at most one thread
     * in its lifetime.
     */
    public synchronized void startCheckThread() {
        try {
            if (checkThread == null) {
                checkThread = new StateCheckThread();
                checkThread.start();
            }
        } catch (Exception e) {
            Logger.exception(TAG, e);
        }
    }

    private void reportPlatform(final int result) {
        // Copied to a local so that release nulling the field between the check and the post
        // cannot cause a post on null. After release nothing is reported.
        Handler currentHandler = handler;
        if (currentHandler != null) {
            currentHandler.post(new Runnable() {
                @Override
                public void run() {
                    onConnectResult(5, result);
                }
            });
        }
    }

    /**
     * Called only from handleConnectError's non-relevant branch; it cancels any pending
     * MSG_CONNECT_TIMEOUT so that it cannot fire after the error was reported.
     */
    public synchronized void cancelConnectTimeout() {
        try {
            if (handler != null) {
                handler.removeMessages(MSG_CONNECT_TIMEOUT);
            }
        } catch (Exception e) {
            Logger.exception(TAG, e);
        }
    }
}
