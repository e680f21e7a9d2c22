// Part of the TV receiver stand-in (see StandInTv): DLNA. An SSDP responder on a UDP port of
// 127.0.0.1 that answers M-SEARCH for media renderers (and tells those who searched of a byebye),
// and the device description over HTTP.
package standin;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class TvDlna {
    public static final String DEVICE_TYPE = "urn:schemas-upnp-org:device:MediaRenderer:1";
    public final StandInTv tv;
    /**
     * The description (and the control URLs it names) is served here.
     */
    public final HttpServer http;
    public final DatagramSocket ssdp;
    /**
     * What it was asked, in order: "M-SEARCH <ST>" and "GET <path>".
     */
    public final List<String> requests = new CopyOnWriteArrayList<>();
    private final Set<SocketAddress> searchers = ConcurrentHashMap.newKeySet();

    public TvDlna(StandInTv tv) throws IOException {
        this.tv = tv;
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        http.createContext("/description.xml", exchange -> {
            requests.add("GET " + exchange.getRequestURI().getPath());
            StandInCloud.respond(exchange, 200, description());
        });
        http.start();
        ssdp = new DatagramSocket(0, InetAddress.getByName("127.0.0.1"));
        Thread responder = new Thread(this::answerSearches, "tv-ssdp");
        responder.setDaemon(true);
        responder.start();
    }

    public int port() {
        return http.getAddress().getPort();
    }

    public int ssdpPort() {
        return ssdp.getLocalPort();
    }

    public String location() {
        return "http://127.0.0.1:" + port() + "/description.xml";
    }

    private String udn() {
        return "uuid:standin-" + (tv.uid != null ? tv.uid : Integer.toHexString(tv.name.hashCode()));
    }

    private String description() {
        String name = tv.name.replace("&", "&amp;").replace("<", "&lt;");
        return "<?xml version=\"1.0\"?>\n<root xmlns=\"urn:schemas-upnp-org:device-1-0\">"
                + "<specVersion><major>1</major><minor>0</minor></specVersion><device>"
                + "<deviceType>" + DEVICE_TYPE + "</deviceType><friendlyName>" + name + "</friendlyName>"
                + "<manufacturer>StandIn</manufacturer><modelName>StandIn TV</modelName>"
                + "<modelDescription>TV receiver stand-in</modelDescription><UDN>" + udn() + "</UDN><serviceList>"
                + service("AVTransport") + service("RenderingControl") + "</serviceList></device></root>";
    }

    private static String service(String name) {
        return "<service><serviceType>urn:schemas-upnp-org:service:" + name + ":1</serviceType>"
                + "<serviceId>urn:upnp-org:serviceId:" + name + "</serviceId>"
                + "<controlURL>/" + name + "/control</controlURL></service>";
    }

    private void answerSearches() {
        byte[] buffer = new byte[4096];
        while (!ssdp.isClosed()) {
            try {
                DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
                ssdp.receive(packet);
                String message = new String(packet.getData(), 0, packet.getLength(), StandardCharsets.UTF_8);
                if (!message.startsWith("M-SEARCH")) {
                    continue;
                }
                String target = message.replaceAll("(?s).*\r\nST: *([^\r\n]*).*", "$1");
                requests.add("M-SEARCH " + target);
                if (target.equals(DEVICE_TYPE) || target.equals("ssdp:all")) {
                    searchers.add(packet.getSocketAddress());
                    send("HTTP/1.1 200 OK\r\nCACHE-CONTROL: max-age=1800\r\nEXT:\r\nLOCATION: " + location()
                            + "\r\nST: " + DEVICE_TYPE + "\r\nUSN: " + udn() + "::" + DEVICE_TYPE + "\r\n\r\n", packet.getSocketAddress());
                }
            } catch (IOException e) {
                return;
            }
        }
    }

    private void send(String message, SocketAddress to) throws IOException {
        byte[] bytes = message.getBytes(StandardCharsets.UTF_8);
        ssdp.send(new DatagramPacket(bytes, bytes.length, to));
    }

    /**
     * Tells everyone who searched that the renderer leaves (NOTIFY ssdp:byebye).
     */
    public void byebye() throws IOException {
        for (SocketAddress searcher : searchers) {
            send("NOTIFY * HTTP/1.1\r\nHOST: 239.255.255.250:1900\r\nNT: " + DEVICE_TYPE + "\r\nNTS: ssdp:byebye\r\nUSN: "
                    + udn() + "::" + DEVICE_TYPE + "\r\n\r\n", searcher);
        }
    }

    public void stop() {
        http.stop(0);
        ssdp.close();
    }
}
