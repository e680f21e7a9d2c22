/*
 * Finds DLNA renderers over SSDP. start opens a UDP socket and hands it to a worker, which sends
 * one M-SEARCH and then reads replies and notices on that socket until stop closes it. Each
 * message is split into headers. For a USN not yet seen that carries a LOCATION, describe fetches
 * and parses the XML there into a BrowseInfo, which is stored in found and reported as added; a
 * byebye for a stored USN removes it and reports that. The socket field doubles as the started
 * flag, and stop empties found so the next start reports every renderer again.
 */
package com.hpplay.sdk.source.browse.adapter;

import android.content.Context;
import android.net.Uri;
import android.util.Xml;

import com.hpplay.common.asyncmanager.AsyncHttpParameter;
import com.hpplay.common.asyncmanager.AsyncManager;
import com.hpplay.sdk.source.browse.data.BrowseInfo;
import com.hpplay.sdk.source.browse.listener.BrowseListener;
import com.hpplay.sdk.source.log.Logger;

import org.xmlpull.v1.XmlPullParser;

import java.io.StringReader;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * DLNA media renderers (type 3): an SSDP M-SEARCH to the SSDP address, then the device description
 * at each answer's LOCATION. A byebye for a renderer found removes it.
 */
public class DlnaAdapter extends BaseBrowseAdapter {
    public static final String TAG = "DlnaAdapter";
    /**
     * Where the M-SEARCH goes: the SSDP multicast group unless the app (or a test) sets another.
     */
    public static String sSsdpHost = "239.255.255.250";
    public static int sSsdpPort = 1900;
    public static final String SEARCH_TARGET = "urn:schemas-upnp-org:device:MediaRenderer:1";
    /**
     * Volatile because the worker reads it in onMessage while start and stop, under the lock, set
     * it.
     */
    public volatile DatagramSocket socket;
    /**
     * The renderers found, by USN.
     */
    public Map<String, BrowseInfo> found = new ConcurrentHashMap<>();

    public DlnaAdapter(Context context, BrowseListener listener, boolean isLocalOnly) {
        super(context, listener, isLocalOnly);
    }

    @Override
    public synchronized void start() {
        if (socket != null) {
            return;
        }
        try {
            socket = new DatagramSocket();
        } catch (Exception e) {
            Logger.error(TAG, e);
            return;
        }
        // The worker gets this socket itself rather than the field, so after a stop and a new
        // start an old search keeps its own closed socket and ends, instead of reading the new
        // one.
        final DatagramSocket searchSocket = socket;
        WORKER.execute(new Runnable() {
            @Override
            public void run() {
                search(searchSocket);
            }
        });
    }

    /**
     * Sends the M-SEARCH, then reads answers and notices until the socket is closed.
     */
    private void search(DatagramSocket searchSocket) {
        try {
            // MX: 3 asks responders to spread their replies over up to three seconds, and ST
            // limits answers to MediaRenderer devices.
            String request = "M-SEARCH * HTTP/1.1\r\nHOST: " + sSsdpHost + ":" + sSsdpPort
                    + "\r\nMAN: \"ssdp:discover\"\r\nMX: 3\r\nST: " + SEARCH_TARGET + "\r\n\r\n";
            byte[] bytes = request.getBytes(StandardCharsets.UTF_8);
            searchSocket.send(new DatagramPacket(bytes, bytes.length, InetAddress.getByName(sSsdpHost), sSsdpPort));
            // One buffer is reused for every packet; each packet is decoded by its own length, so
            // leftovers from a longer earlier packet are never read.
            byte[] buffer = new byte[4096];
            while (!searchSocket.isClosed()) {
                DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
                // receive blocks, and stop closing the socket makes it throw, which leaves the
                // loop through the catch below.
                searchSocket.receive(packet);
                onMessage(new String(packet.getData(), 0, packet.getLength(), StandardCharsets.UTF_8));
            }
        } catch (Exception e) {
            Logger.d(TAG, "search ended " + e);
        }
    }

    private void onMessage(String message) {
        Map<String, String> headers = new HashMap<>();
        for (String line : message.split("\r\n")) {
            int colon = line.indexOf(':');
            if (colon > 0) {
                headers.put(line.substring(0, colon).trim().toUpperCase(Locale.US), line.substring(colon + 1).trim());
            }
        }
        String usn = headers.get("USN");
        if (usn == null) {
            return;
        }
        // Values keep their case, so only the exact NTS text matches; a byebye for a USN never
        // stored is ignored.
        if ("ssdp:byebye".equals(headers.get("NTS"))) {
            BrowseInfo info = found.remove(usn);
            if (info != null) {
                listener.serviceRemoved(info);
            }
        } else if (headers.get("LOCATION") != null && !found.containsKey(usn)) {
            BrowseInfo info = describe(headers.get("LOCATION"));
            // Checks socket again because describe is a blocking fetch: if stop ran meanwhile, the
            // renderer is neither stored nor reported.
            if (info != null && socket != null) {
                found.put(usn, info);
                listener.serviceAdded(info);
            }
        }
    }

    /**
     * The renderer the description at location tells of; null when it can't be read.
     */
    private BrowseInfo describe(String location) {
        AsyncHttpParameter parameter = new AsyncHttpParameter(location, null);
        AsyncManager.request(parameter);
        // A non-zero resultType, read right after the call, means no description and therefore no
        // renderer.
        if (parameter.out.resultType != 0) {
            Logger.w(TAG, "no description at " + location);
            return null;
        }
        Map<String, String> fields = new HashMap<>();
        try {
            XmlPullParser parser = Xml.newPullParser();
            parser.setInput(new StringReader(parameter.out.result));
            String tag = null;
            // Keeps only the first text seen under each tag name, so in a description with nested
            // devices the first friendlyName wins. tag is reset at every end tag, so text between
            // elements is not filed under the element just closed.
            for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
                if (event == XmlPullParser.START_TAG) {
                    tag = parser.getName();
                } else if (event == XmlPullParser.TEXT && tag != null && !fields.containsKey(tag)) {
                    fields.put(tag, parser.getText().trim());
                } else if (event == XmlPullParser.END_TAG) {
                    tag = null;
                }
            }
        } catch (Exception e) {
            Logger.error(TAG, e);
            return null;
        }
        Uri uri = Uri.parse(location);
        // 3 matches the DLNA key in LelinkServiceInfo.getTypes.
        BrowseInfo info = new BrowseInfo(3, CREATE_BROWSE);
        info.setName(fields.get("friendlyName"));
        info.setIp(uri.getHost());
        // Android's Uri gives -1 when the location names no port.
        info.setPort(uri.getPort());
        info.setUrl(location);
        info.getExtras().put("dlna_location", location);
        info.getExtras().put("manufacturer", fields.get("manufacturer"));
        info.getExtras().put("dlna_mode_name", fields.get("modelName"));
        info.getExtras().put("dlna_mode_desc", fields.get("modelDescription"));
        return info;
    }

    @Override
    public synchronized void stop() {
        if (socket != null) {
            // Closing ends the worker's receive loop.
            socket.close();
            socket = null;
        }
        found.clear();
    }
}
