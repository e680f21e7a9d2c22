/*
 * Tries a TCP connect to host and port with a 3000 ms limit; any failure, whether refused, timed
 * out or unresolved, is logged under name and gives false, and the socket is closed either way.
 */
package com.hpplay.sdk.source.common.utils;

import com.hpplay.sdk.source.log.Logger;

import java.net.InetSocketAddress;
import java.net.Socket;

/**
 * Whether a receiver still answers on a TCP port.
 */
public class KeepAliveUtitls {
    public static final int TIMEOUT_MS = 3000;

    public static boolean tcpCheckTvState(String name, String host, int port) {
        Socket socket = new Socket();
        try {
            socket.connect(new InetSocketAddress(host, port), TIMEOUT_MS);
            return true;
        } catch (Exception e) {
            Logger.d("KeepAliveUtitls", name + " not reachable at " + host + ":" + port);
            return false;
        } finally {
            try {
                socket.close();
            } catch (Exception e) {
                // closing a socket that never connected
            }
        }
    }
}
