/*
 * getLocalUrl registers a path under a new numeric id in the shared paths map and builds a URL
 * from the server's current port and the phone's Wi-Fi IPv4 address. serve later reads that id
 * back from the request path and streams the file or content URI. restart must have run first,
 * since getLocalUrl returns null until a server socket is open. Ids are never removed, and each
 * restart picks a new port, so URLs handed out before a restart no longer reach the server.
 */
package com.hpplay.sdk.source.local;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.webkit.MimeTypeMap;

import com.hpplay.sdk.source.log.Logger;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Serves local files and content:// URIs over HTTP (with Range) at this phone's Wi-Fi address, so
 * the receiver can fetch them.
 */
public class LocalMediaProxy {
    public static final String TAG = "LocalMediaProxy";
    private static final LocalMediaProxy INSTANCE = new LocalMediaProxy();
    private final Map<String, String> paths = new ConcurrentHashMap<>();
    private final AtomicInteger nextId = new AtomicInteger();
    private Context context;
    private volatile ServerSocket serverSocket;

    public static LocalMediaProxy getInstance() {
        return INSTANCE;
    }

    public void init(Context context) {
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    public boolean isStarted() {
        return serverSocket != null && !serverSocket.isClosed();
    }

    public synchronized void restart() {
        stopServer();
        try {
            // Port 0 lets the system pick any free port, so getLocalUrl reads the port back from
            // the socket rather than using a fixed one.
            final ServerSocket server = new ServerSocket(0);
            serverSocket = server;
            // The loop watches its own local server, not the field, so after a restart replaces
            // the field the old loop still ends when its socket closes.
            Thread acceptor = new Thread(new Runnable() {
                @Override
                public void run() {
                    while (!server.isClosed()) {
                        try {
                            // Closing the socket in stopServer makes accept throw; the catch logs
                            // it and the loop condition then sees the socket closed and exits.
                            final Socket socket = server.accept();
                            new Thread(new Runnable() {
                                @Override
                                public void run() {
                                    serve(socket);
                                }
                            }, "LocalMediaProxy-serve").start();
                        } catch (Exception e) {
                            Logger.d(TAG, "accept ended " + e);
                        }
                    }
                }
            }, "LocalMediaProxy");
            // A daemon thread does not keep the process from exiting.
            acceptor.setDaemon(true);
            acceptor.start();
        } catch (Exception e) {
            Logger.e(TAG, e);
        }
    }

    public synchronized void stopServer() {
        if (serverSocket != null) {
            try {
                serverSocket.close();
            } catch (Exception e) {
                Logger.e(TAG, e);
            }
            serverSocket = null;
        }
    }

    /**
     * The address the receiver fetches path (a file path or a content:// URI) from; null while the
     * server is not running.
     */
    public String getLocalUrl(String path) {
        if (!isStarted()) {
            return null;
        }
        // Ids come from an atomic counter, so concurrent calls never share one; the same path
        // registered twice gets two ids.
        String id = nextId.incrementAndGet() + "";
        paths.put(id, path);
        String name = Uri.encode(path.substring(path.lastIndexOf('/') + 1));
        return "http://" + wifiAddress() + ":" + serverSocket.getLocalPort() + "/" + id + "/" + name;
    }

    private String wifiAddress() {
        int ip = 0;
        try {
            WifiManager wifi = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
            ip = wifi.getConnectionInfo().getIpAddress();
        } catch (Exception e) {
            Logger.e(TAG, e);
        }
        return (ip & 0xff) + "." + (ip >> 8 & 0xff) + "." + (ip >> 16 & 0xff) + "." + (ip >> 24 & 0xff);
    }

    private void serve(Socket socket) {
        try {
            BufferedReader reader = new BufferedReader(new InputStreamReader(socket.getInputStream(), "UTF-8"));
            String requestLine = reader.readLine();
            long from = 0;
            long to = -1;
            boolean ranged = false;
            // All header lines are read up to the blank line before anything is written; only a
            // Range header is used.
            for (String line = reader.readLine(); line != null && !line.isEmpty(); line = reader.readLine()) {
                if (line.toLowerCase().startsWith("range:") && line.contains("bytes=")) {
                    // The -1 limit keeps a trailing empty part, so bytes=100- splits into 100 and
                    // an empty end, which later means up to the last byte.
                    String[] range = line.substring(line.indexOf("bytes=") + 6).trim().split("-", -1);
                    from = Long.parseLong(range[0]);
                    to = range[1].isEmpty() ? -1 : Long.parseLong(range[1]);
                    ranged = true;
                }
            }
            OutputStream out = socket.getOutputStream();
            String[] parts = requestLine == null ? new String[0] : requestLine.split(" ");
            String[] target = parts.length > 1 ? parts[1].split("/") : new String[0];
            // A request line GET /3/a.mp4 HTTP/1.1 splits its target into an empty part, 3 and
            // a.mp4, so target[1] is the id; an unknown id, a missing line or a short path gets
            // 404.
            String path = target.length > 1 ? paths.get(target[1]) : null;
            if (path == null) {
                out.write("HTTP/1.1 404 Not Found\r\nContent-Length: 0\r\nConnection: close\r\n\r\n".getBytes("UTF-8"));
                out.close();
                return;
            }
            long length;
            InputStream in;
            if (path.startsWith("content://")) {
                AssetFileDescriptor descriptor = context.getContentResolver().openAssetFileDescriptor(Uri.parse(path), "r");
                // a provider that opens only a file descriptor gives no length of its own
                length = descriptor.getLength() >= 0 ? descriptor.getLength() : descriptor.getParcelFileDescriptor().getStatSize();
                in = descriptor.createInputStream();
            } else {
                length = new File(path).length();
                in = new FileInputStream(path);
            }
            // An open or too large end is clamped to the last byte: for a 1000-byte file,
            // bytes=0-499 sends 500 bytes with Content-Range bytes 0-499/1000, and bytes=900-2000
            // sends bytes 900 to 999.
            if (to < 0 || to >= length) {
                to = length - 1;
            }
            in.skip(from);
            // When no type is found for the extension, as for a URI without one, the header falls
            // back to application/octet-stream.
            String extension = MimeTypeMap.getFileExtensionFromUrl(path);
            String mime = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
            StringBuilder head = new StringBuilder(ranged ? "HTTP/1.1 206 Partial Content\r\n" : "HTTP/1.1 200 OK\r\n");
            head.append("Content-Type: ").append(mime == null ? "application/octet-stream" : mime).append("\r\n");
            head.append("Accept-Ranges: bytes\r\n");
            if (ranged) {
                head.append("Content-Range: bytes ").append(from).append("-").append(to).append("/").append(length).append("\r\n");
            }
            head.append("Content-Length: ").append(to - from + 1).append("\r\nConnection: close\r\n\r\n");
            out.write(head.toString().getBytes("UTF-8"));
            byte[] buffer = new byte[8192];
            long left = to - from + 1;
            // Each read asks for at most what is left, so no more than Content-Length bytes are
            // sent; the loop also stops early when the stream ends.
            for (int n; left > 0 && (n = in.read(buffer, 0, (int) Math.min(buffer.length, left))) > 0; left -= n) {
                out.write(buffer, 0, n);
            }
            in.close();
            out.close();
        } catch (Exception e) {
            Logger.e(TAG, e);
        } finally {
            // The socket is closed whether serving worked or not, ending the connection as the
            // Connection: close header announced.
            try {
                socket.close();
            } catch (Exception e) {
                Logger.d(TAG, "close " + e);
            }
        }
    }
}
