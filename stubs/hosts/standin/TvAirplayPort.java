// Part of the TV receiver stand-in (see StandInTv): the airplay port, HTTP-style requests on
// kept-alive TCP connections, answered by path. It records what it was asked.
package standin;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

public class TvAirplayPort {
    public final StandInTv tv;
    /**
     * Every request it got, as "METHOD /path", in order.
     */
    public final List<String> requests = new CopyOnWriteArrayList<>();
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
        switch (request.path) {
            case "/connect":
            case "/feedback":
                return new Response(200, null, "");
            default:
                return new Response(404, null, "");
        }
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
