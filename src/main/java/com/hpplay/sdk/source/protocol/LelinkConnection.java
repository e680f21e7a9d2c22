/*
 * Keeps a side channel to one receiver and routes its messages both ways. send numbers each
 * outgoing message, post queues it on the writer executor and write puts it on the socket opened
 * by the LAN connect, or hands it to PublicCastClient.relay once uid is set. Incoming messages
 * reach onMessage from the LAN reader thread or from the IM client; it records the receiver's
 * platform and manifests, matches replies to callbacks by seq and passes the rest to
 * relevantInfoListener. One connect method has to run before sending, since write picks its path
 * from uid and the socket, and release ends both paths.
 */
package com.hpplay.sdk.source.protocol;

import android.content.Context;

import com.hpplay.sdk.source.api.IConnectListener;
import com.hpplay.sdk.source.api.IRelevantInfoListener;
import com.hpplay.sdk.source.common.store.Session;
import com.hpplay.sdk.source.log.Logger;
import com.hpplay.sdk.source.push.PublicCastClient;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The side channel to a receiver: JSON messages, one a line, on a TCP connection to its lelink
 * port, or relayed by the IM cloud to its uid. Each side opens with "hello"; the receiver's hello
 * carries its platform code and the manifest types it supports. "info" goes to the receiver, its
 * "reply" comes back with the same seq; "reverse" is the receiver's own message and "status" a
 * connect status (st, std).
 */
public class LelinkConnection {
    public static final String TAG = "LelinkConnection";
    /**
     * The action a connect status is reported under.
     */
    public static final int ACTION_STATUS = 3;

    public Context context;
    public IRelevantInfoListener relevantInfoListener;
    public String sessionId;
    /**
     * The receiver's uid when the channel goes through the IM cloud; null on the LAN.
     */
    public String uid;
    /**
     * The plat value of the receiver's last hello; 0 until one arrives, or when the hello lacks
     * plat.
     */
    public int platform;
    /**
     * Refilled on each hello by the reader or IM thread while other threads may query it, hence
     * the copy-on-write list.
     */
    public List<Integer> manifests = new CopyOnWriteArrayList<>();
    /**
     * Set first by release; it stops post from queuing, stops the LAN read loop before its next
     * line and keeps connect from reporting onDisconnect.
     */
    public volatile boolean released;
    /**
     * Assigned before the TCP connect starts, so release can close a socket that is still
     * connecting.
     */
    private volatile Socket socket;
    private final AtomicInteger sequence = new AtomicInteger();
    private final Map<Integer, ResultCallback> callbacks = new ConcurrentHashMap<>();
    private final ExecutorService writer = AirplayClient.worker();

    public void setContext(Context context) {
        this.context = context;
    }

    public void setRelevantInfoListener(IRelevantInfoListener listener) {
        this.relevantInfoListener = listener;
    }

    /**
     * The LAN channel. The listener hears once: onConnect with the receiver's platform code when
     * its hello arrived, or onDisconnect when the channel closed before that.
     */
    public void connect(final String host, final int port, String sessionId, final IConnectListener listener) {
        this.sessionId = sessionId;
        new Thread(new Runnable() {
            @Override
            public void run() {
                boolean announced = false;
                try {
                    Socket s = new Socket();
                    socket = s;
                    s.connect(new InetSocketAddress(host, port), AirplayClient.CONNECT_TIMEOUT_MS);
                    // The hello goes out on this thread directly, before the first read, rather
                    // than through post.
                    write(hello());
                    BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.UTF_8));
                    // One JSON object per line; released is checked before each read, and a close
                    // by release ends a blocked readLine with an exception.
                    for (String line; !released && (line = in.readLine()) != null; ) {
                        JSONObject message = new JSONObject(line);
                        // onMessage runs before the announcement check, so platform already holds
                        // the hello's plat when onConnect receives it.
                        onMessage(message);
                        if (!announced && "hello".equals(message.optString("type")) && listener != null) {
                            announced = true;
                            listener.onConnect(null, platform);
                        }
                    }
                } catch (Exception e) {
                    Logger.w(TAG, "channel " + host + ":" + port + " " + e);
                }
                // A channel that ends after its hello, or one ended by release, reports nothing
                // more.
                if (!announced && !released && listener != null) {
                    listener.onDisconnect(null, 0, 0);
                }
            }
        }, TAG).start();
    }

    /**
     * The same channel through the IM cloud, to the receiver logged in there with uid.
     */
    public void connect(String sessionId, String uid) {
        this.sessionId = sessionId;
        this.uid = uid;
        // Since uid is now set, this and every later write goes through the IM client instead of a
        // socket.
        post(hello());
    }

    /**
     * A message to the receiver; its reply goes to onSendRelevantInfoResult(type, text).
     */
    public void sendRelevantInfo(int type, Object... params) {
        try {
            JSONArray values = new JSONArray();
            for (Object param : params) {
                // Numbers and booleans keep their JSON type; anything else, null included, becomes
                // its string, so (5, 3, "a", null) sends action 5 with params [3,"a","null"].
                values.put(param instanceof Number || param instanceof Boolean ? param : String.valueOf(param));
            }
            JSONObject message = new JSONObject();
            message.put("type", "info");
            message.put("action", type);
            message.put("params", values);
            send(message, null);
        } catch (Exception e) {
            Logger.logException(TAG, e);
        }
    }

    /**
     * Sends a message; the text of its reply goes to callback, or to the listener without one.
     */
    public void send(JSONObject message, ResultCallback callback) {
        try {
            int seq = sequence.incrementAndGet();
            message.put("seq", seq);
            if (callback != null) {
                callbacks.put(seq, callback);
            }
            post(message);
        } catch (Exception e) {
            Logger.logException(TAG, e);
        }
    }

    public boolean isManifestSupported(int manifestType) {
        return manifests.contains(manifestType);
    }

    /**
     * A message from the receiver, from the socket or relayed by the IM client.
     */
    public void onMessage(JSONObject message) {
        IRelevantInfoListener listener = relevantInfoListener;
        switch (message.optString("type")) {
            case "hello":
                platform = message.optInt("plat");
                JSONArray list = message.optJSONArray("manifest");
                // Cleared before the refill, so a hello without a manifest leaves the list empty
                // rather than stale.
                manifests.clear();
                for (int i = 0; list != null && i < list.length(); i++) {
                    manifests.add(list.optInt(i));
                }
                break;
            case "reply":
                // The counter is incremented before use, so send never issues seq 0; a reply
                // without seq reads as 0 and goes to the listener. Each callback fires at most
                // once because it is removed here.
                ResultCallback callback = callbacks.remove(message.optInt("seq"));
                if (callback != null) {
                    callback.onResult(message.optString("text"));
                } else if (listener != null) {
                    listener.onSendRelevantInfoResult(message.optInt("action"), message.optString("text"));
                }
                break;
            case "reverse":
                if (listener != null) {
                    listener.onReverseInfoResult(message.optInt("action"), message.optString("text"));
                }
                break;
            case "status":
                if (listener != null) {
                    // The whole status object, st and std included, is handed over as text under
                    // ACTION_STATUS.
                    listener.onSendRelevantInfoResult(ACTION_STATUS, message.toString());
                }
                break;
            default:
                Logger.w(TAG, "unknown message " + message);
        }
    }

    public void release() {
        released = true;
        // Messages posted after this are refused by the executor, and post catches that rejection.
        writer.shutdown();
        // Only an IM channel registered itself with the IM client; removing it stops relayed
        // messages from reaching onMessage.
        if (uid != null && PublicCastClient.getInstance() != null) {
            PublicCastClient.getInstance().removeConnection(sessionId);
        }
        Socket s = socket;
        if (s != null) {
            try {
                s.close();
            } catch (Exception e) {
                Logger.w(TAG, "close " + e);
            }
        }
    }

    private JSONObject hello() {
        JSONObject message = new JSONObject();
        try {
            message.put("type", "hello");
            message.put("session", sessionId);
            message.put("uid", Session.getInstance().getUID());
        } catch (Exception e) {
            Logger.logException(TAG, e);
        }
        return message;
    }

    /**
     * Writes off the caller's thread, in order.
     */
    private void post(final JSONObject message) {
        if (released) {
            return;
        }
        try {
            writer.execute(new Runnable() {
                @Override
                public void run() {
                    write(message);
                }
            });
        } catch (Exception e) {
            Logger.w(TAG, "released " + e);
        }
    }

    /**
     * synchronized so that the hello from the reader thread and the queued writes never interleave
     * their bytes on the socket.
     */
    private synchronized void write(JSONObject message) {
        try {
            if (uid != null) {
                // this is passed so that the IM client can route the receiver's answers for
                // sessionId back to onMessage.
                PublicCastClient.getInstance().relay(uid, sessionId, message, this);
            } else {
                OutputStream out = socket.getOutputStream();
                out.write((message + "\n").getBytes(StandardCharsets.UTF_8));
                out.flush();
            }
        } catch (Exception e) {
            Logger.w(TAG, "write failed " + e);
        }
    }
}
