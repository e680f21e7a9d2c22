// Part of the TV receiver stand-in (see StandInTv): the TV's own IM client. Logged in at the
// cloud's IM relay with the TV's uid (and its platform code and features), it accepts a phone's
// connect request and answers the side-channel messages the phone relays to it as the lelink port
// answers them.
package standin;

import org.json.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;

public class TvIm {
    public static final int ACCEPT_DELAY_MS = 100;
    public final StandInTv tv;
    private volatile Socket socket;

    public TvIm(StandInTv tv) {
        this.tv = tv;
    }

    /**
     * Logs in at the relay at host:port; returns once the relay has accepted the login.
     */
    public void login(String host, int port) throws Exception {
        Socket s = new Socket(host, port);
        socket = s;
        InputStream in = s.getInputStream();
        OutputStream out = s.getOutputStream();
        TvAirplayPort.sendLine(out, new JSONObject().put("type", "login").put("uid", tv.uid).put("plat", tv.lelink.platform).put("fe", "11"));
        String answer = TvAirplayPort.readLine(in);
        if (answer == null || !"success".equals(new JSONObject(answer).optString("result"))) {
            throw new IOException("login refused: " + answer);
        }
        Thread reader = new Thread(() -> {
            try {
                for (String line; (line = TvAirplayPort.readLine(in)) != null; ) {
                    JSONObject message = new JSONObject(line);
                    if ("connect".equals(message.optString("type"))) {
                        accept(out, message);
                        continue;
                    }
                    if (!"relay".equals(message.optString("type"))) {
                        continue;
                    }
                    JSONObject reply = tv.lelink.answer(message.getJSONObject("body"));
                    if (reply != null) {
                        TvAirplayPort.sendLine(out, new JSONObject().put("type", "relay").put("to", message.optString("from"))
                                .put("from", tv.uid).put("session", message.optString("session")).put("body", reply));
                    }
                }
            } catch (Exception e) {
                // logged out
            }
        });
        reader.setDaemon(true);
        reader.start();
    }

    /**
     * The TV accepts a phone's connect request after a moment, as a person answering its prompt.
     */
    private void accept(OutputStream out, JSONObject request) {
        Thread accept = new Thread(() -> {
            try {
                Thread.sleep(ACCEPT_DELAY_MS);
                TvAirplayPort.sendLine(out, new JSONObject().put("type", "accept").put("to", request.optString("from"))
                        .put("session", request.optString("session")));
            } catch (Exception e) {
                // logged out
            }
        });
        accept.setDaemon(true);
        accept.start();
    }

    public void stop() {
        Socket s = socket;
        if (s != null) {
            try {
                s.close();
            } catch (IOException e) {
                // already closed
            }
        }
    }
}
