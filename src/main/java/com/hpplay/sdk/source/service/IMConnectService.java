/*
 * Connects a cast source to a receiver through the PublicCastClient push channel instead of
 * directly, and reports the result as protocol type 4. start() takes browse entry 4 and makes sure
 * the push client is connected. scheduleConnect() then either reports success at once, for entries
 * whose "phone" extra is "1", or sends an HTTP connect request after 1.5 s and waits for the
 * receiver's status on messageCallback. A status of 2 builds a LelinkConnection and then a
 * DefaultPlayer bound to it; other statuses and TimeoutHandler expiry become failure codes for
 * connectFailedListener. All delayed work runs on timeoutHandler, which release() clears and
 * nulls, so the HTTP result callback drops responses that arrive afterwards.
 */
package com.hpplay.sdk.source.service;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;

import com.hpplay.common.asyncmanager.AsyncHttpParameter;
import com.hpplay.common.asyncmanager.AsyncHttpRequestListener;
import com.hpplay.common.utils.DeviceUtil;
import com.hpplay.sdk.source.callback.MessageCallback;
import com.hpplay.sdk.source.browse.api.LelinkServiceInfo;
import com.hpplay.sdk.source.browse.data.BrowseInfo;
import com.hpplay.sdk.source.common.cloud.CloudAPI;
import com.hpplay.sdk.source.common.store.Preference;
import com.hpplay.sdk.source.log.Logger;
import com.hpplay.sdk.source.player.BasePlayer;
import com.hpplay.sdk.source.player.DefaultPlayer;
import com.hpplay.sdk.source.protocol.LelinkConnection;
import com.hpplay.sdk.source.push.PublicCastClient;

import java.net.URLEncoder;

import org.json.JSONObject;

public class IMConnectService extends LelinkService {
    public static final String TAG = "IMLinkService";

    /**
     * Handled by TimeoutHandler; each time it fires, the attempt fails with 212014.
     */
    public static final int MSG_CONNECT_TIMEOUT = 0x1f5;
    /**
     * How long the receiver may stay at status 1 (offline) before the timeout fails the attempt.
     */
    public static final int OFFLINE_TIMEOUT_MS = 15000;
    /**
     * Armed when the HTTP request is sent and re-armed when the cloud answers with 200; a status
     * message cancels it.
     */
    public static final int CONNECT_TIMEOUT_MS = 20000;
    public static final int START_DELAY_MS = 1500;
    public static final String CONNECT_PATH = "/Connect";
    public TimeoutHandler timeoutHandler;
    public BrowseInfo browseInfo;
    public BasePlayer player;
    public long connectTime;
    /**
     * True from handleConnectSuccess until a failure or disconnect; together with a non-null
     * player it turns repeated status-2 messages into no-ops.
     */
    public boolean connected = false;
    public LelinkService.ConnectFailedListener connectFailedListener;

    /**
     * Receives the receiver's status JSON relayed by the push client: "fe" capability flags, "st"
     * status, "std" failure detail and "plat" platform. Every message first removes all pending
     * messages and posted runnables on timeoutHandler, so only the branch taken here can start a
     * new timeout. Text that is not JSON fails with 212011.
     */
    public MessageCallback messageCallback = new MessageCallback() {
        @Override
        public void onMsg(long type, String msg) {
            super.onMsg(type, msg);
            Logger.e(TAG, "msg call play state" + msg);
            if (timeoutHandler != null) {
                timeoutHandler.removeCallbacksAndMessages(null);
            }
            try {
                JSONObject jsonObject = new JSONObject(msg);
                try {
                    // A missing "fe" throws here; both capability flags are then stored as false
                    // and the status is still handled.
                    String fe = jsonObject.getString("fe");
                    parseCapabilities(fe);
                } catch (Exception e) {
                    Preference.getInstance().put("key_support_audio", false);
                    Preference.getInstance().put("key_support_pic", false);
                    Logger.logException(TAG, e);
                }
                int st = jsonObject.optInt("st", 0);
                int std = jsonObject.optInt("std", 0);
                int plat = jsonObject.optInt("plat", 0);
                // Status 2 means the receiver accepted the connection.
                if (st == 2) {
                    if (timeoutHandler != null) {
                        timeoutHandler.removeMessages(MSG_CONNECT_TIMEOUT);
                    }
                    // The new LelinkConnection must exist before handleConnectSuccess, so that the
                    // player it creates gets this connection through setConnection. A repeated
                    // status keeps the connection the player already has.
                    if (!connected || player == null) {
                        sendConnectRequest();
                    }
                    handleConnectSuccess(plat);
                    // Passes the whole status JSON to relevantInfoListener under code 101.
                    if (relevantInfoListener != null) {
                        relevantInfoListener.onReverseInfoResult(101, jsonObject.toString());
                    }
                } else if (st == 1) {
                    if (connectListener != null) {
                        connectListener.onDisconnect(serviceInfo, 212012, 0);
                    }
                    if (timeoutHandler != null) {
                        timeoutHandler.sendEmptyMessageDelayed(MSG_CONNECT_TIMEOUT, OFFLINE_TIMEOUT_MS);
                    }
                } else {
                    if (timeoutHandler != null) {
                        timeoutHandler.removeMessages(MSG_CONNECT_TIMEOUT);
                    }
                    // Any other status is a failure; std picks the code: 1 gives 212014, 3 gives
                    // 212015, anything else 212013.
                    if (std == 1) {
                        handleConnectFailure(212014);
                    } else if (std == 3) {
                        handleConnectFailure(212015);
                    } else {
                        handleConnectFailure(212013);
                    }
                }
            } catch (Exception e) {
                Logger.logException(TAG, e);
                handleConnectFailure(212011);
            }
        }
    };

    /**
     * Second stage, run once the push client is connected. With no browseInfo, or for the HTTP
     * path without extras or uid, it returns without reporting a failure.
     */
    private void scheduleConnect() {
        if (browseInfo == null) {
            return;
        }
        String im = browseInfo.getExtras() == null ? null : browseInfo.getExtras().get("phone");
        // For a "phone" entry of "1", it creates the connection after 300 ms and reports success
        // with platform 0. The HTTP request and status messages are skipped.
        if (!TextUtils.isEmpty(im) && im.equals("1")) {
            timeoutHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    sendConnectRequest();
                    handleConnectSuccess(0);
                }
            }, 300);
            return;
        }
        if (browseInfo.getExtras() == null || TextUtils.isEmpty(browseInfo.getUid())) {
            return;
        }
        // Registered before the request is sent, so a status reply that comes quickly is still
        // received.
        PublicCastClient.getInstance().setMessageCallback(messageCallback);
        timeoutHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                connectTime = System.currentTimeMillis();
                timeoutHandler.sendEmptyMessageDelayed(MSG_CONNECT_TIMEOUT, CONNECT_TIMEOUT_MS);
                // The nickname is the stored username or, if that is empty, the Bluetooth name,
                // URL-encoded. If a step throws, the value assigned last is sent, which is "" when
                // the preference read itself threw.
                String nickName = "";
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
                Logger.e(TAG, "send connect im http request UID " + browseInfo.getUid());
                // The receiver is addressed by the browse uid, and this service's session id goes
                // along.
                PublicCastClient.getInstance().requestConnect(CloudAPI.sGLSBRoot + CONNECT_PATH, nickName, null, browseInfo.getUid(), getSessionId(), new AsyncHttpRequestListener() {
                    @Override
                    public void onRequestResult(AsyncHttpParameter parameter) {
                        Logger.e(TAG, " connect im IP  " + parameter.out.result);
                        // Null after release(), so a response that arrives later is ignored.
                        if (timeoutHandler != null) {
                            String result = parameter.out.result;
                            // Matching is by substring. Text containing "200" restarts the 20 s
                            // wait for a status message, "403" fails with 212018, and empty or
                            // other text fails with 212011. "200" is checked first, so text
                            // containing both counts as accepted.
                            if (!TextUtils.isEmpty(result) && result.contains("200")) {
                                timeoutHandler.sendEmptyMessageDelayed(MSG_CONNECT_TIMEOUT, CONNECT_TIMEOUT_MS);
                            } else if (!TextUtils.isEmpty(result) && result.contains("403")) {
                                handleConnectFailure(212018);
                            } else {
                                handleConnectFailure(212011);
                            }
                        }
                    }
                });
            }
        }, START_DELAY_MS);
    }

    /**
     * Replaces protocolHandler with a fresh LelinkConnection and connects it with the session id
     * to the "u" extra, or to the browse uid when "u" is empty. It does nothing once stopped or
     * released.
     */
    private void sendConnectRequest() {
        if (browseInfo == null) {
            return;
        }
        if (stopped) {
            return;
        }
        protocolHandler = new LelinkConnection();
        protocolHandler.setContext(context);
        protocolHandler.setRelevantInfoListener(relevantInfoListener);
        if (!TextUtils.isEmpty(browseInfo.getExtras().get("u"))) {
            protocolHandler.connect(getSessionId(), browseInfo.getExtras().get("u"));
        } else {
            protocolHandler.connect(getSessionId(), browseInfo.getUid());
        }
    }

    @Override
    public boolean isConnected() {
        return connected;
    }

    @Override
    public void disconnect() {
        this.connected = false;
        this.release();
    }

    /**
     * Synchronized, like the other service's release(). The connect callback is always cleared,
     * and pending timeouts and delayed runnables are dropped with the handler.
     */
    @Override
    synchronized public void release() {
        super.release();
        this.browseInfo = null;
        this.serviceInfo = null;
        // The status callback is detached too, unless another service registered its own since.
        PublicCastClient.getInstance().setConnectCallback(null);
        if (PublicCastClient.getInstance().messageCallback == messageCallback) {
            PublicCastClient.getInstance().setMessageCallback(null);
        }
        if (timeoutHandler != null) {
            timeoutHandler.removeCallbacksAndMessages(null);
            timeoutHandler = null;
        }
        connectListener = null;
        if (player != null) {
            player.release();
            player = null;
        }
    }

    @Override
    public void start() {
        super.start();
        Logger.e(TAG, "start connect IM");
        // A new handler on the main looper for each start, so timeouts and delayed connect steps
        // run on the main thread.
        timeoutHandler = new TimeoutHandler(context.getMainLooper());
        // Index 4 is this protocol's entry. Without one, nothing is scheduled and no failure is
        // reported.
        browseInfo = serviceInfo.getBrowserInfos().get(4);
        if (browseInfo == null) {
            return;
        }
        if (PublicCastClient.getInstance().isConnected()) {
            scheduleConnect();
        } else {
            // One-shot: it clears itself after its first result. "success" goes on to
            // scheduleConnect; any other text fails with 212011.
            PublicCastClient.getInstance().setConnectCallback(new MessageCallback() {
                @Override
                public void onMsg(long type, String msg) {
                    super.onMsg(type, msg);
                    Logger.e(TAG, "connect im server state " + msg);
                    if ("success".equals(msg)) {
                        scheduleConnect();
                    } else {
                        handleConnectFailure(212011);
                    }
                    PublicCastClient.getInstance().setConnectCallback(null);
                }
            });
            PublicCastClient.getInstance().connect();
        }
    }

    /**
     * Only marks the state and notifies connectFailedListener. Resources stay held until release().
     */
    private void handleConnectFailure(int typeCode) {
        connected = false;
        Logger.e(TAG, "sendSingleMsg failed type:" + typeCode);
        reportFailure();
        if (connectFailedListener != null) {
            connectFailedListener.onConnectFailed(typeCode);
        }
    }

    /**
     * Returns early when already connected with a player, so duplicate success signals build only
     * one player. Otherwise the player receives protocolHandler, which sendConnectRequest must
     * already have replaced with the new connection. onConnectResult then reports protocol 4 with
     * the platform code, which is 0 on the phone path.
     */
    private void handleConnectSuccess(int centralPlatform) {
        Logger.e(TAG, "sendSingleMsg success " + centralPlatform);
        if (connected && player != null) {
            return;
        }
        connected = true;
        this.player = new DefaultPlayer();
        this.player.setSessionId(getSessionId());
        this.player.setConnection(protocolHandler);
        this.player.init(context, browseInfo, serviceInfo);
        onConnectResult(4, centralPlatform);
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
        // Matches the browse entry index 4 read in start() and the type passed to onConnectResult.
        return 4;
    }

    @Override
    public LelinkServiceInfo getServiceInfo() {
        return serviceInfo;
    }

    /**
     * Reads flags by position: char 0 is audio, char 1 is picture, and '1' means supported.
     * Example: "10" stores audio true and picture false; "1" stores only audio and leaves picture
     * unchanged. Empty or null writes nothing, and characters after the second are ignored.
     */
    private void parseCapabilities(String fe) {
        if (!TextUtils.isEmpty(fe)) {
            char[] capabilities = fe.toCharArray();
            for (int i = 0; i < capabilities.length; i++) {
                boolean support = capabilities[i] == '1';
                if (i == 0) {
                    Preference.getInstance().put("key_support_audio", support);
                } else if (i == 1) {
                    Preference.getInstance().put("key_support_pic", support);
                    return;
                }
            }
        }
    }

    /**
     * Runs on the looper given in start(). Only MSG_CONNECT_TIMEOUT is acted on, failing with
     * 212014, the same code as std 1.
     */
    public class TimeoutHandler extends Handler {
        public TimeoutHandler(Looper mainLooper) {
            super(mainLooper);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (MSG_CONNECT_TIMEOUT == msg.what) {
                handleConnectFailure(212014);
            }
        }
    }
}
