// Part of the TV receiver stand-in (see StandInTv): the airplay port, HTTP-style requests on
// kept-alive TCP connections, answered by path, and the TV's media player (it fetches the url it is
// given; its position runs on its own clock), which DLNA and the side channel drive too. It records
// what it was asked and what it fetched.
package standin;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONObject;

public class TvAirplayPort {
    public final StandInTv tv;
    /**
     * Every request it got, as "METHOD /path", in order.
     */
    public final List<String> requests = new CopyOnWriteArrayList<>();
    /**
     * The TV's media player, which every protocol drives: each url it fetched and what it got,
     * what it plays (null when stopped), how long that lasts (seconds), and its volume (0 to 1).
     */
    public final Map<String, String> fetched = new ConcurrentHashMap<>();
    public volatile String url;
    public volatile double duration = 30;
    public volatile double volume = 0.5;
    /**
     * How many of the next feedback requests it fails, as a busy TV may.
     */
    public volatile int failFeedbacks;
    private double position;
    private long since;
    private boolean running;
    private final ServerSocket server;
    private final List<Socket> open = new CopyOnWriteArrayList<>();

    public TvAirplayPort(StandInTv tv) throws IOException {
        this.tv = tv;
        server = serve(open, socket -> {
            InputStream in = socket.getInputStream();
            for (Request request; (request = Request.read(in, null)) != null; ) {
                requests.add(request.method + " " + request.path);
                answer(request).write(socket.getOutputStream());
            }
        });
    }

    /**
     * The answer to one request, by its path.
     */
    Response answer(Request request) {
        int mark = request.path.indexOf('?');
        Map<String, String> query = parameters(mark < 0 ? "" : request.path.substring(mark + 1).replace('&', '\n').replace('=', ':'));
        switch (mark < 0 ? request.path : request.path.substring(0, mark)) {
            case "/connect":
                return new Response(200, null, "");
            case "/feedback":
                return new Response(failFeedbacks-- > 0 ? 500 : 200, null, "");
            case "/play":
                Map<String, String> body = parameters(request.body);
                if (!load(body.get("Content-Location"))) {
                    return new Response(500, null, "");
                }
                scrub(Double.parseDouble(body.getOrDefault("Start-Position", "0")));
                rate(1);
                return new Response(200, null, "");
            case "/rate":
                rate(Double.parseDouble(query.get("value")));
                return new Response(200, null, "");
            case "/scrub":
                if ("POST".equals(request.method)) {
                    scrub(Double.parseDouble(query.get("position")));
                }
                return new Response(200, "text/parameters", "duration: " + duration + "\nposition: " + position() + "\n");
            case "/stop":
                stopPlaying();
                return new Response(200, null, "");
            case "/volume":
                volume(Double.parseDouble(query.getOrDefault("volume", query.get("delta"))), query.containsKey("delta"));
                return new Response(200, "text/parameters", "volume: " + volume + "\n");
            default:
                return new Response(404, null, "");
        }
    }

    /**
     * The player driven by a side-channel "command" message (cmd play with url, pause, resume,
     * stop, seek with position in ms, volume with volume or delta out of 100, position): its state
     * after the command (position and duration in ms, volume 0 to 1), or an error.
     */
    JSONObject command(JSONObject command) throws Exception {
        switch (command.optString("cmd")) {
            case "play":
                if (!load(command.optString("url"))) {
                    return new JSONObject().put("error", "cannot fetch " + command.optString("url"));
                }
                rate(1);
                break;
            case "pause":
                rate(0);
                break;
            case "resume":
                rate(1);
                break;
            case "stop":
                stopPlaying();
                break;
            case "seek":
                scrub(command.optLong("position") / 1000.0);
                break;
            case "volume":
                volume(command.optDouble(command.has("delta") ? "delta" : "volume") / 100, command.has("delta"));
                break;
            case "position":
                break;
            default:
                return new JSONObject().put("error", "unknown command");
        }
        return new JSONObject().put("position", (long) (position() * 1000)).put("duration", (long) (duration * 1000)).put("volume", volume);
    }

    /**
     * Fetches url (as a player does, from its first byte) and holds it paused at 0; false when it
     * can't be had.
     */
    boolean load(String url) {
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(5000);
            connection.setReadTimeout(10000);
            connection.setRequestProperty("Range", "bytes=0-");
            if (connection.getResponseCode() / 100 != 2) {
                return false;
            }
            fetched.put(url, new String(connection.getInputStream().readAllBytes(), StandardCharsets.UTF_8));
        } catch (Exception e) {
            return false;
        }
        synchronized (this) {
            this.url = url;
            running = false;
            position = 0;
        }
        return true;
    }

    /**
     * Where it plays, in seconds, from its own clock.
     */
    public synchronized double position() {
        if (url == null) {
            return 0;
        }
        return Math.min(duration, position + (running ? (System.currentTimeMillis() - since) / 1000.0 : 0));
    }

    synchronized void rate(double rate) {
        position = position();
        since = System.currentTimeMillis();
        running = url != null && rate > 0;
    }

    synchronized void scrub(double seconds) {
        position = Math.max(0, Math.min(duration, seconds));
        since = System.currentTimeMillis();
    }

    synchronized void stopPlaying() {
        url = null;
        running = false;
        position = 0;
    }

    synchronized void volume(double value, boolean delta) {
        volume = Math.max(0, Math.min(1, delta ? volume + value : value));
    }

    /**
     * As a DLNA renderer names it.
     */
    synchronized String state() {
        if (url == null) {
            return "NO_MEDIA_PRESENT";
        }
        return position() >= duration ? "STOPPED" : running ? "PLAYING" : "PAUSED_PLAYBACK";
    }

    /**
     * The "name: value" lines of a text/parameters body (a query is read as one, "&" and "=" made
     * line ends and colons).
     */
    static Map<String, String> parameters(String text) {
        Map<String, String> values = new HashMap<>();
        for (String line : String.valueOf(text).split("\n")) {
            int colon = line.indexOf(':');
            if (colon > 0) {
                values.put(line.substring(0, colon).trim(), line.substring(colon + 1).trim());
            }
        }
        return values;
    }

    public int port() {
        return server.getLocalPort();
    }

    /**
     * Stops listening and closes every open connection.
     */
    public void stop() {
        close(server, open);
    }

    interface Handler {
        void handle(Socket socket) throws Exception;
    }

    /**
     * A server on 127.0.0.1 at a port chosen now; each connection is handled on its own thread.
     */
    static ServerSocket serve(List<Socket> open, Handler handler) throws IOException {
        ServerSocket server = new ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"));
        Thread acceptor = new Thread(() -> {
            while (!server.isClosed()) {
                try {
                    Socket socket = server.accept();
                    open.add(socket);
                    if (server.isClosed()) {
                        // stop ran between the accept and the add
                        socket.close();
                    }
                    Thread worker = new Thread(() -> {
                        try {
                            handler.handle(socket);
                        } catch (Exception e) {
                            // the peer went away
                        } finally {
                            open.remove(socket);
                            try {
                                socket.close();
                            } catch (IOException e) {
                                // already closed
                            }
                        }
                    });
                    worker.setDaemon(true);
                    worker.start();
                } catch (IOException e) {
                    // closed by stop
                }
            }
        });
        acceptor.setDaemon(true);
        acceptor.start();
        return server;
    }

    static void close(ServerSocket server, List<Socket> open) {
        try {
            server.close();
        } catch (IOException e) {
            // already closed
        }
        for (Socket socket : open) {
            try {
                socket.close();
            } catch (IOException e) {
                // already closed
            }
        }
    }

    /**
     * One line without its CR LF; null at the end of the stream.
     */
    static String readLine(InputStream in) throws IOException {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        for (int c; (c = in.read()) != '\n'; ) {
            if (c < 0) {
                return line.size() > 0 ? line.toString(StandardCharsets.UTF_8) : null;
            }
            if (c != '\r') {
                line.write(c);
            }
        }
        return line.toString(StandardCharsets.UTF_8);
    }

    /**
     * Writes one message and its newline; nothing for null.
     */
    static void sendLine(OutputStream out, Object message) throws IOException {
        if (message != null) {
            synchronized (out) {
                out.write((message + "\n").getBytes(StandardCharsets.UTF_8));
                out.flush();
            }
        }
    }

    static class Request {
        String method;
        String path;
        final Map<String, String> headers = new HashMap<>();
        String body;

        /**
         * Reads one request whose first line may already have been read; null at the end.
         */
        static Request read(InputStream in, String firstLine) throws IOException {
            String line = firstLine != null ? firstLine : readLine(in);
            if (line == null) {
                return null;
            }
            Request request = new Request();
            String[] parts = line.split(" ");
            request.method = parts[0];
            request.path = parts.length > 1 ? parts[1] : "/";
            for (line = readLine(in); line != null && !line.isEmpty(); line = readLine(in)) {
                int colon = line.indexOf(':');
                if (colon > 0) {
                    request.headers.put(line.substring(0, colon).trim().toLowerCase(), line.substring(colon + 1).trim());
                }
            }
            int length = Integer.parseInt(request.headers.getOrDefault("content-length", "0"));
            request.body = new String(in.readNBytes(length), StandardCharsets.UTF_8);
            return request;
        }
    }

    static class Response {
        final int status;
        final String contentType;
        final String body;

        Response(int status, String contentType, String body) {
            this.status = status;
            this.contentType = contentType;
            this.body = body;
        }

        void write(OutputStream out) throws IOException {
            byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
            String head = "HTTP/1.1 " + status + (status == 200 ? " OK" : " Error") + "\r\n"
                    + (contentType != null ? "Content-Type: " + contentType + "\r\n" : "")
                    + "Content-Length: " + bytes.length + "\r\n\r\n";
            out.write(head.getBytes(StandardCharsets.UTF_8));
            out.write(bytes);
            out.flush();
        }
    }
}
