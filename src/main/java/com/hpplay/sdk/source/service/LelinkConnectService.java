/*
 * Connects to a receiver over an AirPlay socket (protocol type 1) and then keeps checking that it
 * is still reachable. start() reads browse entry 1 for the IP, the "airplay" port and the
 * "channel" extra, then opens airplayClient. Once the socket is open, it sends a RequestBuilder2
 * connect request whose reply comes to resultCallback. resultCallback moves onto the main looper
 * through heartbeatHandler, builds an AirPlayPlayer and starts one monitor: a KeepAliveThread TCP
 * poll for channels containing "5.0" or "3.", or HeartbeatHandler feedback requests otherwise.
 * Both monitors count consecutive failures in failCount and, past their limit, report
 * 212000/212001 and call release(), which stops them by clearing online, heartbeatHandler and
 * airplayClient.
 */
package com.hpplay.sdk.source.service;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import com.hpplay.common.utils.DeviceUtil;
import com.hpplay.sdk.source.browse.api.LelinkServiceInfo;
import com.hpplay.sdk.source.browse.data.BrowseInfo;
import com.hpplay.sdk.source.common.store.Preference;
import com.hpplay.sdk.source.common.store.Session;
import com.hpplay.sdk.source.common.utils.KeepAliveUtitls;
import com.hpplay.sdk.source.log.Logger;
import com.hpplay.sdk.source.player.AirPlayPlayer;
import com.hpplay.sdk.source.player.BasePlayer;
import com.hpplay.sdk.source.protocol.AirplayClient;
import com.hpplay.sdk.source.protocol.RequestBuilder2;
import com.hpplay.sdk.source.protocol.ResultCallback;

import java.lang.ref.WeakReference;
import java.net.URLEncoder;

/**
 * 描 述:用于连接投屏投屏服务与轮询操作
 */
public class LelinkConnectService extends LelinkService {

    public static final String TAG = "LelinkServiceConnect";
    /**
     * One feedback request per message. The first is sent 1 s after connecting; later ones follow
     * every 10 s while replies contain "200", or every 5 s after a failure.
     */
    public static final int MSG_HEARTBEAT = 10;
    /**
     * Loop flag for KeepAliveThread. Set when the thread starts and cleared by release(), which
     * also sets stopped.
     */
    public boolean online;
    /**
     * Set by a successful connect and by each passing heartbeat or TCP check; cleared by each
     * failure.
     */
    public boolean connected;
    public BrowseInfo browseInfo;
    /**
     * Nulled by release(); HeartbeatHandler sees the null and stops sending.
     */
    public AirplayClient airplayClient = new AirplayClient();
    public KeepAliveThread keepAliveThread;
    public HeartbeatHandler heartbeatHandler;
    public BasePlayer player;
    /**
     * Stays 0 when the "airplay" extra is missing or not numeric, and start then fails before
     * connecting.
     */
    public int airplayPort = 0;
    /**
     * The "channel" extra; its content decides which monitor startHeartbeat uses.
     */
    public String channel;
    /**
     * The receiver IP, used both for the AirPlay connect and for the TCP checks.
     */
    public String deviceAddress;
    public LelinkService.ConnectFailedListener connectFailedListener;

    @Override
    public boolean isConnected() {
        return connected;
    }

    @Override
    public void disconnect() {
        this.connected = false;
        release();
    }

    /**
     * Clearing online ends the KeepAliveThread loop, and interrupt wakes it if it is sleeping.
     * Removing messages and nulling heartbeatHandler ends the feedback loop. Both monitors can
     * call this method from their own threads, so it is synchronized and checks each resource for
     * null.
     */
    @Override
    synchronized public void release() {
        super.release();
        Logger.e(TAG, "stopTask service");
        this.online = false;
        if (keepAliveThread != null)
            keepAliveThread.interrupt();
        if (heartbeatHandler != null) {
            heartbeatHandler.removeCallbacksAndMessages(null);
            heartbeatHandler = null;
        }
        if (player != null) {
            player.release();
            player = null;
        }
        this.serviceInfo = null;
        this.browseInfo = null;
        this.connectListener = null;
        if (airplayClient != null) {
            airplayClient.release();
            airplayClient = null;
        }
    }

    private void startHeartbeat() {
        // Exactly one monitor runs. A channel containing "5.0" or "3." starts the thread, and only
        // once, because keepAliveThread is kept. Any other channel, including null or empty,
        // schedules a feedback request in 1 s if heartbeatHandler still exists.
        if (!TextUtils.isEmpty(channel) && (channel.contains("5.0") || channel.contains("3."))) {
            if (keepAliveThread == null) {
                keepAliveThread = new KeepAliveThread();
                keepAliveThread.start();
            }
        } else {
            if (heartbeatHandler != null) {
                heartbeatHandler.sendEmptyMessageDelayed(MSG_HEARTBEAT, 1000);
            }
        }
    }

    /**
     * Reply to the connect request, ignored once stopped. Work is posted to heartbeatHandler so it
     * runs on the main looper. It returns there if release() has cleared connectListener. Success
     * is text equal to "success" or containing "200"; anything else goes to handleConnectFailure.
     */
    public ResultCallback resultCallback = new ResultCallback() {
        @Override
        public void onResult(final String result) {
            if (stopped) return;
            try {
                heartbeatHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (connectListener == null) {
                            return;
                        }
                        if (TextUtils.equals(result, "success") || (!TextUtils.isEmpty(result) && result.contains("200"))) {
                            connected = true;
                            player = new AirPlayPlayer();
                            Logger.e(TAG, "LelinkSessionid:" + LelinkConnectService.this.getSessionId());
                            player.setSessionId(getSessionId());
                            player.init(context, browseInfo, serviceInfo);
                            onConnectSuccess(1);
                            Logger.e(TAG, "connect result over  success");
                            startHeartbeat();
                        } else {
                            handleConnectFailure();
                        }
                    }
                });
            } catch (Exception e) {
                Logger.logException(TAG, e);
            }
        }
    };

    @Override
    public void start() {
        super.start();
        // Index 1 is this protocol's entry. Without one, start returns without reporting anything.
        this.browseInfo = serviceInfo.getBrowserInfos().get(1);
        if (this.browseInfo != null) {
            this.channel = browseInfo.getExtras().get("channel");
            this.deviceAddress = browseInfo.getIp();
            try {
                // A missing or non-numeric value is logged and leaves airplayPort at 0.
                airplayPort = Integer.valueOf(browseInfo.getExtras().get("airplay"));
            } catch (Exception e) {
                Logger.logException(TAG, e);
            }
            // Created before the port check, so later callbacks can post to it.
            if (heartbeatHandler == null) {
                heartbeatHandler = new HeartbeatHandler(context, this);
            }
            if (airplayPort == 0 || airplayPort < 1) {
                Logger.e(TAG, "connect airplay port is unuse");
                handleConnectFailure();
                return;
            }
            // Two steps: open the socket, then send the connect request. Any result other than
            // "success" from the socket step fails.
            airplayClient.connect(deviceAddress, airplayPort, new AirplayClient.AirplayResultListener() {
                @Override
                public void onResult(String result) {
                    if (stopped) return;
                    if (!TextUtils.equals(result, "success")) {
                        handleConnectFailure();
                        return;
                    }
                    String mac;
                    try {
                        // The IMEI from the session, or "" if the lookup throws.
                        mac = Session.getInstance().getIMEI();
                    } catch (Exception e) {
                        Logger.logException(TAG, e);
                        mac = "";
                    }
                    String nickName = "";
                    // The stored username, or the Bluetooth name when it is empty, URL-encoded. If
                    // a step throws, the value assigned last is sent.
                    try {
                        nickName = Preference.getInstance().get("key_username");
                        if (TextUtils.isEmpty(nickName)) {
                            nickName = URLEncoder.encode(DeviceUtil.getBluetoothName());
                        } else {
                            nickName = URLEncoder.encode(nickName);
                        }
                    } catch (Exception e) {
                        Logger.logException(TAG, e);
                    }
                    // The client id here is the session HID. Device type "0", encrypt type "1",
                    // the version and the user agent are fixed, and the session id is this
                    // service's. The result goes to resultCallback.
                    byte[] request = new RequestBuilder2()
                            .connectRequest()
                            .httpVersion()
                            .clientId(Session.getInstance().getHID())
                            .deviceType("0")
                            .nickName(nickName)   //昵称
                            .appKey(Session.getInstance().appKey)  //   AppKey
                            .encryptType("1")
                            .version("3.30.20")   //   版本
                            .imei(mac)  //  移动设备IMEI
                            .uid(Session.getInstance().getUID())  // uid
                            .userAgent("HappyCast3,1")
                            .sessionId(getSessionId())
                            .build(true);
                    Logger.e(TAG, "--->" + request);
                    airplayClient.send(resultCallback, request);
                }
            });
        }
    }

    /**
     * When no entry exists at index 3 or 4, the service is marked disconnected and connectListener
     * gets 212010/212011. Otherwise only connectFailedListener gets 212011, because another protocol
     * entry is still available.
     */
    private void handleConnectFailure() {
        reportFailure();
        // Entries 3 and 4 are the other protocols this receiver may still be reached by.
        BrowseInfo secondaryInfo = serviceInfo.getBrowserInfos().get(3);
        if (serviceInfo.getBrowserInfos().get(4) == null && secondaryInfo == null) {
            serviceInfo.setConnect(false);
            if (connectListener != null) {
                connectListener.onDisconnect(serviceInfo, 212010, 212011);
            }
        } else if (connectFailedListener != null) {
            connectFailedListener.onConnectFailed(212011);
        }
        connected = false;
    }

    @Override
    public BasePlayer getPlayer() {
        return player;
    }

    @Override
    public void setFailListener(LelinkService.ConnectFailedListener connectFailedListener) {
        this.connectFailedListener = connectFailedListener;
    }

    @Override
    public int getProtocolType() {
        // Matches the browse entry index 1 read in start().
        return 1;
    }

    @Override
    public LelinkServiceInfo getServiceInfo() {
        return serviceInfo;
    }

    /**
     * Each message sends one feedback request, and the reply schedules the next one, so only one
     * request chain runs. Through the weak reference the handler does nothing once the owner is
     * gone or airplayClient has been released. The feedback client id is "0x" plus the MAC, not
     * the HID used for connecting.
     */
    public class HeartbeatHandler extends Handler {
        public WeakReference<LelinkConnectService> ownerRef;

        public HeartbeatHandler(Context context, LelinkConnectService owner) {
            super(context.getMainLooper());
            ownerRef = new WeakReference<>(owner);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            LelinkConnectService owner = ownerRef.get();
            if (owner == null || owner.airplayClient == null) {
                return;
            }
            byte[] request = new RequestBuilder2().
                    feedbackRequest().
                    httpVersion().
                    userAgent("HappyCast3,1").
                    clientId("0x" + Session.getInstance().getMac()).
                    sessionId(getSessionId()).
                    deviceType("0").
                    build(true);
            owner.airplayClient.send(new ResultCallback() {
                @Override
                public void onResult(final String result) {
                    try {
                        if (stopped) return;
                        Logger.e(TAG, "feedback call back :" + result);
                        // A reply containing "200" resets failCount and removes any queued
                        // heartbeat before queuing the next one in 10 s, so only one stays
                        // pending.
                        if (result.contains("200")) {
                            connected = true;
                            failCount = 0;
                            if (heartbeatHandler != null) {
                                heartbeatHandler.removeMessages(MSG_HEARTBEAT);
                                heartbeatHandler.sendEmptyMessageDelayed(MSG_HEARTBEAT, 10000);
                            }
                        } else {
                            // Each failed feedback marks the service disconnected until one passes.
                            // Once failCount exceeds 5 failures in a row, the listener gets
                            // 212000/212001 and the service is released. Otherwise the request is
                            // retried in 5 s.
                            failCount++;
                            connected = false;
                            // If serviceInfo is already null, even the sixth failure takes the
                            // retry branch.
                            if (failCount > 5 && serviceInfo != null) {
                                serviceInfo.setConnect(false);
                                connectListener.onDisconnect(serviceInfo, 212000, 212001);
                                if (heartbeatHandler != null) {
                                    heartbeatHandler.removeMessages(MSG_HEARTBEAT);
                                }
                                LelinkConnectService.this.release();
                            } else {
                                if (heartbeatHandler != null) {
                                    heartbeatHandler.sendEmptyMessageDelayed(MSG_HEARTBEAT, 5000);
                                }
                            }
                        }
                    } catch (Exception e) {
                        Logger.logException(TAG, e);
                    }
                }
            }, request);
        }
    }

    /**
     * Polls the receiver with a TCP check against its name, IP and AirPlay port, sleeping
     * retryDelay ms between checks.
     */
    public class KeepAliveThread extends Thread {

        /**
         * Starts at -1, so the first success makes it 0 and logs; after that every 10th success
         * logs.
         */
        public int tickCount = -1;
        public KeepAliveUtitls keepAliveUtils;

        public KeepAliveThread() {
            setName("serviceCheckLelink");
            keepAliveUtils = new KeepAliveUtitls();
        }

        @Override
        public void run() {
            super.run();
            online = true;
            // stopped also ends the loop when release() came before this thread ran.
            while (online && !stopped) {
                // A snapshot, because release() sets serviceInfo to null while this thread runs.
                LelinkServiceInfo info = serviceInfo;
                if (info != null) {
                    try {
                        if (KeepAliveUtitls.tcpCheckTvState(info.getName(), deviceAddress, airplayPort)) {
                            // The delay uses the interval before it is increased. An interval of n
                            // sleeps n s and becomes n+1, but one above 25 becomes 10 and then 11.
                            // Example: 25 sleeps 25 s and becomes 26; 26 sleeps 26 s and becomes
                            // 11. After a failure sets 5, successes sleep 5, 6, 7 s and so on,
                            // then cycle between 11 and 26 s.
                            retryDelay = checkInterval * 1000;
                            if (checkInterval > 25) {
                                checkInterval = 10;
                            }
                            checkInterval++;
                            connected = true;
                            failCount = 0;
                            ++tickCount;
                            if (tickCount % 10 == 0) {
                                Logger.e(TAG, "state is online");
                            }
                        } else {
                            // After a failed check, polling drops to every 5 s. Once failCount
                            // exceeds 15 failures in a row, the listener is told 212000/212001 and
                            // the service is released.
                            checkInterval = 5;
                            retryDelay = checkInterval * 1000;
                            failCount++;
                            if (failCount > 15) {
                                if (LelinkConnectService.this.connectListener != null) {
                                    Logger.e(TAG, "Lelink state is offline");
                                    LelinkConnectService.this.serviceInfo.setConnect(false);
                                    LelinkConnectService.this.connectListener.onDisconnect(LelinkConnectService.this.serviceInfo, 212000, 212001);
                                }
                                connected = false;
                                LelinkConnectService.this.release();
                            }
                        }
                    } catch (Exception e) {
                        Logger.logException(TAG, e);
                    }
                    try {
                        // release() interrupts this sleep. The exception is logged, and the loop
                        // then sees online cleared and exits.
                        sleep(retryDelay);
                    } catch (InterruptedException e) {
                        Logger.logException(TAG, e);
                    }
                }
            }
            keepAliveUtils = null;
        }
    }
}
