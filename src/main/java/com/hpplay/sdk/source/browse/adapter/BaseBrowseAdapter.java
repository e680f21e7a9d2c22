/*
 * Gives each way of finding receivers the same shape: a context, the listener that gets results, a
 * local-only flag, start and stop, and a release that by default just stops. Network work goes to
 * one cached thread pool that all adapters share. dispatchInfo checks a device found by other
 * means by opening a TCP connection to it, and reports the device only when the connection
 * succeeds.
 */
package com.hpplay.sdk.source.browse.adapter;

import android.content.Context;

import com.hpplay.sdk.source.browse.data.BrowseInfo;
import com.hpplay.sdk.source.browse.listener.BrowseListener;
import com.hpplay.sdk.source.common.utils.KeepAliveUtitls;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * One way of finding receivers. What it finds goes to the listener: serviceAdded when found,
 * serviceAlive when a device found elsewhere answers, serviceRemoved when it leaves.
 */
public abstract class BaseBrowseAdapter {
    /**
     * createType of a BrowseInfo: found by an adapter, synced from the cloud, read from a QR code.
     */
    public static final int CREATE_BROWSE = 1;
    public static final int CREATE_SYNC = 2;
    public static final int CREATE_QR = 3;
    /**
     * Runs the network work of every adapter off the caller's thread.
     */
    public static final ExecutorService WORKER = Executors.newCachedThreadPool();
    public Context context;
    public BrowseListener listener;
    public boolean isLocalOnly;

    public BaseBrowseAdapter(Context context, BrowseListener listener, boolean isLocalOnly) {
        this.context = context;
        this.listener = listener;
        this.isLocalOnly = isLocalOnly;
    }

    public abstract void start();

    public abstract void stop();

    public void release() {
        stop();
    }

    /**
     * A device found elsewhere (synced, from a QR code): reported alive when its address takes a
     * TCP connection.
     */
    public void dispatchInfo(final BrowseInfo info) {
        // Without an address or a positive port there is nothing to connect to, so the info is
        // dropped without any report.
        if (info.getIp() == null || info.getPort() <= 0) {
            return;
        }
        WORKER.execute(new Runnable() {
            @Override
            public void run() {
                // A failed check reports nothing; dispatchInfo never calls serviceRemoved.
                if (KeepAliveUtitls.tcpCheckTvState(info.getName(), info.getIp(), info.getPort())) {
                    listener.serviceAlive(info);
                }
            }
        });
    }
}
