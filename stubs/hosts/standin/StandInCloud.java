// Stand-in for the cloud, which can't be had: the licence server (it refuses every request),
// reports, log query and upload, the user's devices, pin codes, the connect service and the IM
// relay, on 127.0.0.1 at ports chosen at start. For tests and the example only.
package standin;

import com.hpplay.sdk.source.common.cloud.CloudAPI;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;

public class StandInCloud {
    public final HttpServer http;
    /**
     * Every request it got, as "METHOD /path?query", in order.
     */
    public final List<String> requests = new CopyOnWriteArrayList<>();
    public final CloudLicenceAndLogs logs;
    public final CloudDevices devices;
    public final CloudIm im;

    public StandInCloud() throws Exception {
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        http.setExecutor(Executors.newCachedThreadPool());
        logs = new CloudLicenceAndLogs(this);
        devices = new CloudDevices(this);
        im = new CloudIm(this);
        http.start();
    }

    public int port() {
        return http.getAddress().getPort();
    }

    /**
     * Points the SDK's cloud addresses at this stand-in.
     */
    public StandInCloud use() {
        CloudAPI.setRoot("http://127.0.0.1:" + port(), "127.0.0.1", im.port());
        return this;
    }

    public void stop() {
        http.stop(0);
        im.stop();
    }

    /**
     * The requests whose path starts with prefix.
     */
    public List<String> requestsTo(String prefix) {
        List<String> found = new CopyOnWriteArrayList<>();
        for (String request : requests) {
            if (request.substring(request.indexOf(' ') + 1).startsWith(prefix)) {
                found.add(request);
            }
        }
        return found;
    }

    void record(HttpExchange exchange) {
        requests.add(exchange.getRequestMethod() + " " + exchange.getRequestURI());
    }

    static Map<String, String> query(HttpExchange exchange) {
        Map<String, String> values = new HashMap<>();
        String raw = exchange.getRequestURI().getRawQuery();
        if (raw == null) {
            return values;
        }
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            String name = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            values.put(URLDecoder.decode(name, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
        }
        return values;
    }

    static String body(HttpExchange exchange) throws IOException {
        InputStream in = exchange.getRequestBody();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        in.transferTo(out);
        return out.toString(StandardCharsets.UTF_8);
    }

    static void respond(HttpExchange exchange, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        OutputStream out = exchange.getResponseBody();
        out.write(bytes);
        out.close();
    }
}
