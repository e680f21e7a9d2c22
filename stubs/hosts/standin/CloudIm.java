// Part of the cloud stand-in (see StandInCloud): the connect service (GLSB /Connect) on the cloud's
// HTTP server, and the IM relay on its own TCP port: JSON messages, one a line; a client logs in
// with its uid, a "relay" message goes to the client logged in with its "to" uid, and the cloud
// pushes its own messages to a uid: a connect request to the receiver, and the connect status to
// the phone once the receiver accepted. It records what it relayed.
package standin;

import org.json.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class CloudIm {
    /**
     * The relayed messages, in order.
     */
    public final List<JSONObject> relayed = new CopyOnWriteArrayList<>();
    private final ServerSocket server;
    private final List<Socket> open = new CopyOnWriteArrayList<>();
    /**
     * The login message of each uid online, and its connection.
     */
    private final Map<String, JSONObject> logins = new ConcurrentHashMap<>();
    private final Map<String, OutputStream> online = new ConcurrentHashMap<>();

    public CloudIm(StandInCloud cloud) throws IOException {
        cloud.http.createContext("/Connect", exchange -> {
            cloud.record(exchange);
            Map<String, String> query = StandInCloud.query(exchange);
            JSONObject target = logins.get(query.getOrDefault("uid", ""));
            if (target == null) {
                StandInCloud.respond(exchange, 403, "{\"status\":403}");
                return;
            }
            StandInCloud.respond(exchange, 200, "{\"status\":200}");
            try {
                // the receiver is asked; its accept becomes the phone's connect status
                push(target.optString("uid"), new JSONObject().put("type", "connect").put("from", query.get("cu"))
                        .put("session", query.get("session")));
            } catch (Exception e) {
                // the receiver went away
            }
        });
        server = TvAirplayPort.serve(open, socket -> {
            InputStream in = socket.getInputStream();
            OutputStream out = socket.getOutputStream();
            String uid = null;
            try {
                for (String line; (line = TvAirplayPort.readLine(in)) != null; ) {
                    JSONObject message = new JSONObject(line);
                    if ("login".equals(message.optString("type"))) {
                        uid = message.getString("uid");
                        logins.put(uid, message);
                        online.put(uid, out);
                        TvAirplayPort.sendLine(out, new JSONObject().put("type", "login").put("result", "success"));
                    } else if ("accept".equals(message.optString("type")) && uid != null) {
                        JSONObject target = logins.get(uid);
                        push(message.optString("to"), new JSONObject().put("type", "status").put("st", 2).put("std", 0)
                                .put("plat", target.optInt("plat")).put("fe", target.optString("fe"))
                                .put("uid", uid).put("session", message.optString("session")));
                    } else if ("relay".equals(message.optString("type")) && uid != null) {
                        relayed.add(message);
                        push(message.optString("to"), message.put("from", uid));
                    }
                }
            } finally {
                if (uid != null && online.get(uid) == out) {
                    online.remove(uid);
                    logins.remove(uid);
                }
            }
        });
    }

    /**
     * Sends a message to the client logged in with uid; false when none is.
     */
    public boolean push(String uid, JSONObject message) throws IOException {
        OutputStream out = uid != null ? online.get(uid) : null;
        if (out == null) {
            return false;
        }
        TvAirplayPort.sendLine(out, message);
        return true;
    }

    public int port() {
        return server.getLocalPort();
    }

    public void stop() {
        TvAirplayPort.close(server, open);
    }
}
