// Part of the TV receiver stand-in (see StandInTv): DLNA. An SSDP responder on a UDP port of
// 127.0.0.1 that answers M-SEARCH for media renderers (and tells those who searched of a byebye),
// the device description over HTTP, and the SOAP actions at the control URLs it lists.
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class TvDlna {
    public static final String DEVICE_TYPE = "urn:schemas-upnp-org:device:MediaRenderer:1";
    public final StandInTv tv;
    /**
     * The description (and the control URLs it names) is served here.
     */
    public final HttpServer http;
    public final DatagramSocket ssdp;
    /**
     * What it was asked, in order: "M-SEARCH <ST>", "GET <path>" and "SOAP <action>".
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
        http.createContext("/AVTransport/control", this::control);
        http.createContext("/RenderingControl/control", this::control);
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

    /**
     * A SOAP action at a control URL, run on the TV's player (see TvAirplayPort); recorded as
     * "SOAP <action>".
     */
    private void control(HttpExchange exchange) throws IOException {
        String soapAction = String.valueOf(exchange.getRequestHeaders().getFirst("SOAPACTION")).replace("\"", "");
        String serviceType = soapAction.substring(0, Math.max(0, soapAction.indexOf('#')));
        String action = soapAction.substring(soapAction.indexOf('#') + 1);
        requests.add("SOAP " + action);
        String out = perform(action, StandInCloud.body(exchange));
        if (out == null) {
            // A UPnP renderer puts a detail element with a UPnPError errorCode in its fault; this
            // stub leaves the detail out, so no error code can be read from it.
            StandInCloud.respond(exchange, 500, envelope("<s:Fault><faultcode>s:Client</faultcode><faultstring>UPnPError</faultstring></s:Fault>"));
            return;
        }
        StandInCloud.respond(exchange, 200, envelope("<u:" + action + "Response xmlns:u=\"" + serviceType + "\">" + out + "</u:" + action + "Response>"));
    }

    /**
     * The action's output arguments; null when it fails.
     */
    private String perform(String action, String body) {
        TvAirplayPort player = tv.airplay;
        switch (action) {
            case "SetAVTransportURI":
                String uri = argument(body, "CurrentURI").replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\"").replace("&amp;", "&");
                return player.load(uri) ? "" : null;
            case "Play":
                player.rate(1);
                return "";
            case "Pause":
                player.rate(0);
                return "";
            case "Stop":
                player.stopPlaying();
                return "";
            case "Seek":
                // The Unit argument is ignored, and Target is always read as hours, minutes and
                // seconds, while a UPnP renderer also takes other seek units.
                String[] target = argument(body, "Target").split(":");
                player.scrub(Integer.parseInt(target[0]) * 3600 + Integer.parseInt(target[1]) * 60 + Double.parseDouble(target[2]));
                return "";
            case "GetPositionInfo":
                // UPnP GetPositionInfo also returns TrackMetaData, AbsTime, RelCount and AbsCount;
                // this stub leaves them out.
                return "<Track>1</Track><TrackDuration>" + time(player.duration) + "</TrackDuration><TrackURI>"
                        + String.valueOf(player.url).replace("&", "&amp;").replace("<", "&lt;") + "</TrackURI><RelTime>" + time(player.position()) + "</RelTime>";
            case "GetTransportInfo":
                return "<CurrentTransportState>" + player.state() + "</CurrentTransportState>"
                        + "<CurrentTransportStatus>OK</CurrentTransportStatus><CurrentSpeed>1</CurrentSpeed>";
            case "SetVolume":
                player.volume(Integer.parseInt(argument(body, "DesiredVolume")) / 100.0, false);
                return "";
            case "GetVolume":
                return "<CurrentVolume>" + Math.round(player.volume * 100) + "</CurrentVolume>";
            default:
                return null;
        }
    }

    private static String argument(String body, String name) {
        Matcher matcher = Pattern.compile("<" + name + ">(.*?)</" + name + ">", Pattern.DOTALL).matcher(body);
        return matcher.find() ? matcher.group(1).trim() : "";
    }

    private static String time(double seconds) {
        int s = (int) seconds;
        return String.format(Locale.US, "%02d:%02d:%02d", s / 3600, s / 60 % 60, s % 60);
    }

    private static String envelope(String content) {
        return "<?xml version=\"1.0\"?><s:Envelope xmlns:s=\"http://schemas.xmlsoap.org/soap/envelope/\" "
                + "s:encodingStyle=\"http://schemas.xmlsoap.org/soap/encoding/\"><s:Body>" + content + "</s:Body></s:Envelope>";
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
                // A UPnP root device also answers upnp:rootdevice and its own uuid, and sends one
                // response per device and service for ssdp:all; this stub answers only the
                // renderer type and ssdp:all, once.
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
