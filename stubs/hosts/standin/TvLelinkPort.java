// Part of the TV receiver stand-in (see StandInTv): the lelink port. HTTP-style requests (the
// connect request, the DnsTxtInfo JSON with the TV's ports) and the side channel (JSON messages,
// one a line: the TV's hello with its platform code and manifest list, replies to what the phone
// sends, and what a test pushes). The same answers serve the side channel through the IM relay
// (TvIm). It records what it was asked.
package standin;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class TvLelinkPort {
    public static final String DNS_TXT_INFO_PATH = "/www.hpplay.com.cn/tv/app/DnsTxtInfo";
    public final StandInTv tv;
    /**
     * The platform code the TV announces on the side channel, and the manifest types it supports.
     */
    public volatile int platform = 100;
    public volatile int[] manifest = {6, 12};
    /**
     * The HTTP-style requests it got, as "METHOD /path", in order.
     */
    public final List<String> requests = new CopyOnWriteArrayList<>();
    /**
     * Every side-channel message it got, on this port or through the IM relay.
     */
    public final List<JSONObject> messages = new CopyOnWriteArrayList<>();
    private final ServerSocket server;
    private final List<Socket> open = new CopyOnWriteArrayList<>();
    private final List<OutputStream> channels = new CopyOnWriteArrayList<>();

    public TvLelinkPort(StandInTv tv) throws IOException {
        this.tv = tv;
        server = TvAirplayPort.serve(open, socket -> {
            InputStream in = socket.getInputStream();
            OutputStream out = socket.getOutputStream();
            String first = TvAirplayPort.readLine(in);
            if (first != null && first.startsWith("{")) {
                channels.add(out);
                try {
                    for (String line = first; line != null; line = TvAirplayPort.readLine(in)) {
                        TvAirplayPort.sendLine(out, answer(new JSONObject(line)));
                    }
                } finally {
                    channels.remove(out);
                }
                return;
            }
            for (TvAirplayPort.Request request = TvAirplayPort.Request.read(in, first); request != null;
                 request = TvAirplayPort.Request.read(in, null)) {
                requests.add(request.method + " " + request.path);
                answer(request).write(out);
            }
        });
    }

    TvAirplayPort.Response answer(TvAirplayPort.Request request) throws Exception {
        switch (request.path) {
            case "/connect":
                return new TvAirplayPort.Response(200, null, "");
            case DNS_TXT_INFO_PATH:
                JSONObject txt = new JSONObject().put("lelinkport", String.valueOf(port()))
                        .put("airplay", String.valueOf(tv.airplay.port())).put("raop", String.valueOf(tv.airplay.port()));
                return new TvAirplayPort.Response(200, "application/json", new JSONObject().put("leLinkTxt", txt).toString());
            default:
                return new TvAirplayPort.Response(404, null, "");
        }
    }

    /**
     * The TV's answer to a side-channel message, or null when none is due.
     */
    JSONObject answer(JSONObject message) throws Exception {
        messages.add(message);
        switch (message.optString("type")) {
            case "hello":
                return new JSONObject().put("type", "hello").put("plat", platform).put("manifest", new JSONArray(manifest));
            case "info":
                return new JSONObject().put("type", "reply").put("action", message.optInt("action"))
                        .put("seq", message.optInt("seq")).put("text", String.valueOf(message.opt("params")));
            case "command":
                // a player's command, run on the TV's player (see TvAirplayPort)
                return new JSONObject().put("type", "reply").put("seq", message.optInt("seq"))
                        .put("text", tv.airplay.command(message).toString());
            default:
                return null;
        }
    }

    /**
     * Sends a message of the TV's own (a connect status, a reverse message) on every open side
     * channel.
     */
    public void push(JSONObject message) throws IOException {
        for (OutputStream out : channels) {
            TvAirplayPort.sendLine(out, message);
        }
    }

    public int port() {
        return server.getLocalPort();
    }

    public void stop() {
        TvAirplayPort.close(server, open);
    }
}
