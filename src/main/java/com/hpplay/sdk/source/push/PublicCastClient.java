/*
 * Keeps the phone's single connection to the IM relay and fans its pushes out to listeners. init
 * creates the shared instance, and start or connect runs work on a new thread, which logs in,
 * reports the result to connectCallback and then reads pushes until the socket ends, passing each
 * one to dispatch. LelinkConnection objects send through relay, which registers them by session so
 * dispatch can route relayed replies back; removeConnection ends that. The connected and
 * connecting flags gate start, so at most one work thread runs at a time.
 */
package com.hpplay.sdk.source.push;

import android.content.Context;
import android.text.TextUtils;

import com.hpplay.common.asyncmanager.AsyncHttpParameter;
import com.hpplay.common.asyncmanager.AsyncHttpRequestListener;
import com.hpplay.common.asyncmanager.AsyncManager;
import com.hpplay.sdk.source.api.ICloudMirrorPlayListener;
import com.hpplay.sdk.source.api.ILogReportReceicedListener;
import com.hpplay.sdk.source.api.InteractiveAdListener;
import com.hpplay.sdk.source.browse.api.AdInfo;
import com.hpplay.sdk.source.callback.MessageCallback;
import com.hpplay.sdk.source.common.cloud.CloudAPI;
import com.hpplay.sdk.source.common.store.Session;
import com.hpplay.sdk.source.log.Logger;
import com.hpplay.sdk.source.protocol.AirplayClient;
import com.hpplay.sdk.source.protocol.LelinkConnection;

import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The IM client: one TCP connection to the cloud's IM relay (CloudAPI.sImHost, sImPort), logged in
 * with this phone's uid, JSON messages one a line. The cloud's pushes are routed by their "type":
 * "status" (a connect status: st, std, plat, fe), "relay" (a receiver's side-channel message),
 * "cloud_mirror_start", "cloud_mirror_stop", "log_report" and "ad".
 */
public class PublicCastClient {
    public static final String TAG = "PublicCastClient";
    /**
     * The onMsg types: the connect result ("success" or the failure) and a connect status push.
     */
    public static final long MSG_CONNECT = 0;
    public static final long MSG_STATUS = 1;

    /**
     * Created once by init and never replaced; getInstance gives null before init.
     */
    private static PublicCastClient instance;
    public Context context;
    /**
     * The uid this phone logged in with.
     */
    public String uid;
    /**
     * Set by work only after a successful login, and cleared when its read loop ends for any
     * reason.
     */
    public volatile boolean connected;
    /**
     * True from start until the login succeeds or fails; while it is set, start does nothing.
     */
    public volatile boolean connecting;
    public MessageCallback connectCallback;
    public MessageCallback messageCallback;
    public ICloudMirrorPlayListener cloudMirrorPlayListener;
    public ILogReportReceicedListener logReportListener;
    public InteractiveAdListener interactiveAdListener;
    private volatile Socket socket;
    /**
     * Channels relaying through this client, keyed by session id, so dispatch can route "relay"
     * pushes.
     */
    private final Map<String, LelinkConnection> connections = new ConcurrentHashMap<>();

    public PublicCastClient(Context context) {
        this.context = context;
    }

    public static synchronized void init(Context context) {
        // A second init with another Context keeps the first instance and its Context.
        if (instance == null) {
            instance = new PublicCastClient(context);
        }
    }

    public static PublicCastClient getInstance() {
        return instance;
    }

    /**
     * Connects in the background unless connected or connecting.
     */
    public synchronized void start() {
        // Checked and set under the instance lock, so two callers cannot both start a work thread.
        if (connected || connecting) {
            return;
        }
        connecting = true;
        new Thread(new Runnable() {
            @Override
            public void run() {
                work();
            }
        }, TAG).start();
    }

    /**
     * As start; when already connected, the connect callback hears "success" at once.
     */
    public void connect() {
        if (connected) {
            notifyConnect("success");
        } else {
            // While a connect is in flight, start returns at once and the caller hears the result
            // when work reports it.
            start();
        }
    }

    public boolean isConnected() {
        return connected;
    }

    public void release() {
        // Closing the socket ends the blocking read in work, which then clears connected; the
        // instance and its listeners stay.
        Socket s = socket;
        if (s != null) {
            try {
                s.close();
            } catch (Exception e) {
                Logger.w(TAG, "close " + e);
            }
        }
    }

    public void setConnectCallback(MessageCallback callback) {
        this.connectCallback = callback;
    }

    public void setMessageCallback(MessageCallback callback) {
        this.messageCallback = callback;
    }

    public void setCloudMirrorPlayListener(ICloudMirrorPlayListener listener) {
        this.cloudMirrorPlayListener = listener;
    }

    public void setLogReportListener(ILogReportReceicedListener listener) {
        this.logReportListener = listener;
    }

    public void setInteractiveAdListener(InteractiveAdListener listener) {
        this.interactiveAdListener = listener;
    }

    /**
     * Asks the cloud's connect service (url) to connect this phone to the receiver logged in with
     * uid; the receiver's answer comes back as a status push.
     */
    public void requestConnect(String url, String nickName, String extra, String uid, String sessionId, AsyncHttpRequestListener listener) {
        // cu falls back to the Session uid before any login, and extra is left out when empty. For
        // uid "tv 1" the query starts "?uid=tv+1".
        String query = "?uid=" + encode(uid) + "&cu=" + encode(this.uid != null ? this.uid : Session.getInstance().getUID())
                + "&session=" + encode(sessionId) + "&name=" + encode(nickName)
                + (TextUtils.isEmpty(extra) ? "" : "&extra=" + encode(extra));
        AsyncManager.getInstance().exeHttpTask(new AsyncHttpParameter(url + query, null), listener);
    }

    /**
     * Sends a side-channel message to the receiver logged in with toUid; its messages for
     * sessionId go to connection until removeConnection.
     */
    public void relay(String toUid, String sessionId, JSONObject body, LelinkConnection connection) throws Exception {
        // Registered on every send, so the latest connection for a session receives its relayed
        // replies.
        connections.put(sessionId, connection);
        JSONObject message = new JSONObject();
        message.put("type", "relay");
        message.put("to", toUid);
        // The uid this phone logged in with, which is null before the first login.
        message.put("from", uid);
        message.put("session", sessionId);
        message.put("body", body);
        write(socket, message);
    }

    public void removeConnection(String sessionId) {
        connections.remove(sessionId);
    }

    private void work() {
        Socket s = new Socket();
        boolean loggedIn = false;
        try {
            // The connect is bounded by AirplayClient.CONNECT_TIMEOUT_MS; a failure here reports
            // "failed: " and the exception to connectCallback.
            s.connect(new InetSocketAddress(CloudAPI.sImHost, CloudAPI.sImPort), AirplayClient.CONNECT_TIMEOUT_MS);
            String myUid = Session.getInstance().getUID();
            // The first line out is the login; the first line back must carry result "success", or
            // the attempt fails.
            write(s, new JSONObject().put("type", "login").put("uid", myUid));
            BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.UTF_8));
            String answer = in.readLine();
            if (answer == null || !"success".equals(new JSONObject(answer).optString("result"))) {
                throw new Exception("login refused: " + answer);
            }
            // socket and uid are published only once the login is accepted.
            socket = s;
            uid = myUid;
            loggedIn = true;
            connected = true;
            connecting = false;
            notifyConnect("success");
            // Each push is one JSON line; a push that fails to parse or to dispatch is logged and
            // skipped, which keeps the loop alive.
            for (String line; (line = in.readLine()) != null; ) {
                try {
                    dispatch(new JSONObject(line));
                } catch (Exception e) {
                    Logger.logException(TAG, e);
                }
            }
        } catch (Exception e) {
            Logger.w(TAG, "im connection " + e);
            // After a successful login, a dropped connection is not reported to connectCallback;
            // it only clears connected below.
            if (!loggedIn) {
                connecting = false;
                notifyConnect("failed: " + e);
            }
        }
        // Reached on every exit, so start can run again after a failure or a drop.
        connected = false;
        try {
            s.close();
        } catch (Exception e) {
            Logger.w(TAG, "close " + e);
        }
    }

    private void dispatch(JSONObject message) {
        switch (message.optString("type")) {
            case "status":
                MessageCallback callback = messageCallback;
                if (callback != null) {
                    // The whole status push is passed as text under MSG_STATUS.
                    callback.onMsg(MSG_STATUS, message.toString());
                }
                break;
            case "relay":
                LelinkConnection connection = connections.get(message.optString("session"));
                // Relayed messages for an unknown session, or without a body object, are dropped.
                if (connection != null && message.optJSONObject("body") != null) {
                    connection.onMessage(message.optJSONObject("body"));
                }
                break;
            case "cloud_mirror_start":
                if (cloudMirrorPlayListener != null) {
                    // Missing fields arrive as empty strings through optString.
                    cloudMirrorPlayListener.onCloudMirrorStart(message.optString("url"), message.optString("qr"),
                            message.optString("id"), message.optString("uid"), message.optString("appid"));
                }
                break;
            case "cloud_mirror_stop":
                if (cloudMirrorPlayListener != null) {
                    cloudMirrorPlayListener.onCloudMirrorStop();
                }
                break;
            case "log_report":
                if (logReportListener != null) {
                    logReportListener.onReceive(message.toString());
                }
                break;
            case "ad":
                if (interactiveAdListener != null) {
                    interactiveAdListener.onAdShow(new AdInfo(message));
                }
                break;
            default:
                Logger.w(TAG, "unknown push " + message);
        }
    }

    private void notifyConnect(String result) {
        MessageCallback callback = connectCallback;
        if (callback != null) {
            callback.onMsg(MSG_CONNECT, result);
        }
    }

    /**
     * Static and synchronized, so lines written from different threads, the login and relays
     * included, never interleave.
     */
    private static synchronized void write(Socket s, JSONObject message) throws Exception {
        OutputStream out = s.getOutputStream();
        out.write((message + "\n").getBytes(StandardCharsets.UTF_8));
        out.flush();
    }

    private static String encode(String value) {
        try {
            // A null value encodes as an empty string.
            return URLEncoder.encode(value == null ? "" : value, "UTF-8");
        } catch (Exception e) {
            return "";
        }
    }
}
