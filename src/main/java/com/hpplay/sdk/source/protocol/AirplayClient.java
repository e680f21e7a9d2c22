/*
 * Talks to a receiver over one TCP socket. connect and send are queued on a single worker thread,
 * so a send issued after connect runs only once the connection attempt has ended. send writes each
 * request and reads its reply before the next, collecting all replies into one string for the
 * callback. A failed send closes the socket, so later sends fail until connect is called again;
 * release closes the socket and stops the worker.
 */
package com.hpplay.sdk.source.protocol;

import com.hpplay.sdk.source.log.Logger;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * One TCP connection to a receiver port, worked off the main thread one step at a time: connect,
 * then requests written on it, each answered by an HTTP-style reply (status line, headers, a body
 * of Content-Length bytes).
 */
public class AirplayClient {
    public static final String TAG = "AirplayClient";
    public static final String SUCCESS = "success";
    public static final int CONNECT_TIMEOUT_MS = 5000;
    public static final int READ_TIMEOUT_MS = 10000;

    public interface AirplayResultListener {
        void onResult(String result);
    }

    private final ExecutorService executor = worker();
    /**
     * Volatile because close can run on the caller's thread while the worker reads the socket.
     */
    private volatile Socket socket;

    /**
     * Closes an earlier connection first. The listener gets "success" or the failure.
     */
    public void connect(final String host, final int port, final AirplayResultListener listener) {
        execute(new Runnable() {
            @Override
            public void run() {
                String result;
                // Closing first means a reconnect never leaves the old socket open, and a failed
                // connect leaves no socket at all.
                close();
                try {
                    Socket s = new Socket();
                    s.connect(new InetSocketAddress(host, port), CONNECT_TIMEOUT_MS);
                    // The read timeout applies to each blocking read of a reply, so a silent
                    // receiver fails the send after 10 s.
                    s.setSoTimeout(READ_TIMEOUT_MS);
                    socket = s;
                    result = SUCCESS;
                } catch (Exception e) {
                    Logger.w(TAG, "connect " + host + ":" + port + " failed " + e);
                    result = "failed: " + e;
                }
                if (listener != null) {
                    // The listener runs on the worker thread, not the main thread.
                    listener.onResult(result);
                }
            }
        });
    }

    /**
     * Writes the requests in turn, reading the reply to each; the callback gets the replies' text,
     * or the failure.
     */
    public void send(final ResultCallback callback, final byte[]... requests) {
        execute(new Runnable() {
            @Override
            public void run() {
                StringBuilder replies = new StringBuilder();
                try {
                    // Read once into a local so a concurrent close cannot null it mid-loop; after
                    // a close, the next write or read throws.
                    Socket s = socket;
                    if (s == null) {
                        throw new IOException("not connected");
                    }
                    OutputStream out = s.getOutputStream();
                    for (byte[] request : requests) {
                        out.write(request);
                        out.flush();
                        // Replies are joined with no separator beyond each reply's own blank line;
                        // on failure, the partial replies are replaced by "failed: " and the
                        // exception.
                        replies.append(readReply(s.getInputStream()));
                    }
                } catch (Exception e) {
                    Logger.w(TAG, "send failed " + e);
                    close();
                    replies = new StringBuilder("failed: " + e);
                }
                if (callback != null) {
                    callback.onResult(replies.toString());
                }
            }
        });
    }

    public void close() {
        Socket s = socket;
        socket = null;
        if (s != null) {
            try {
                s.close();
            } catch (IOException e) {
                Logger.w(TAG, "close " + e);
            }
        }
    }

    /**
     * Closes the connection; later calls do nothing.
     */
    public void release() {
        close();
        executor.shutdown();
    }

    /**
     * One thread, in order, that ends when idle, so a client never released holds no thread.
     */
    static ExecutorService worker() {
        // Core and max of 1 with an unbounded queue keep tasks strictly ordered; the idle thread
        // ends after 30 s, and the next task starts a new one.
        ThreadPoolExecutor executor = new ThreadPoolExecutor(1, 1, 30, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>());
        executor.allowCoreThreadTimeOut(true);
        return executor;
    }

    private void execute(Runnable task) {
        // After release, connect and send do nothing and their listeners are never called; a
        // shutdown that races this check is caught and logged.
        if (!executor.isShutdown()) {
            try {
                executor.execute(task);
            } catch (Exception e) {
                Logger.w(TAG, "released " + e);
            }
        }
    }

    /**
     * One line without its CR LF; null at the end of the stream.
     */
    private static String readLine(InputStream in) throws IOException {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        int c;
        // Reads byte by byte so the body after the headers stays unread in the stream; each line
        // is decoded as UTF-8.
        while ((c = in.read()) != '\n') {
            if (c < 0) {
                // A partial last line is returned; null comes only when nothing was read.
                return line.size() > 0 ? line.toString("UTF-8") : null;
            }
            if (c != '\r') {
                line.write(c);
            }
        }
        return line.toString("UTF-8");
    }

    private static String readReply(InputStream in) throws IOException {
        StringBuilder reply = new StringBuilder();
        int length = 0;
        String line = readLine(in);
        if (line == null) {
            throw new IOException("closed by the receiver");
        }
        // The headers end at the empty line, or at the end of the stream.
        while (line != null && !line.isEmpty()) {
            reply.append(line).append("\r\n");
            if (line.toLowerCase().startsWith("content-length:")) {
                // substring(15) skips the 15 characters of "content-length:", so "Content-Length:
                // 42" gives 42. A reply without the header has an empty body, and a malformed
                // value throws, failing the send.
                length = Integer.parseInt(line.substring(15).trim());
            }
            line = readLine(in);
        }
        reply.append("\r\n");
        byte[] body = new byte[length];
        int read = 0;
        // Loops because read may return fewer bytes than asked for.
        while (read < length) {
            int n = in.read(body, read, length - read);
            if (n < 0) {
                throw new IOException("closed by the receiver");
            }
            read += n;
        }
        return reply.append(new String(body, StandardCharsets.UTF_8)).toString();
    }
}
