/*
 * Connects to a device over DLNA and keeps checking that it stays reachable. start reads the
 * location from browse entry 3 and probes its host and port with an AirplayClient. A "success"
 * reply runs DlnaConnectTask, which builds the player in the background, then reports success and
 * starts the keep-alive thread. A failed probe, or sixteen failed checks in a row, notifies the
 * listeners and calls release, which clears the state that the callback, the task and the thread
 * share.
 */
package com.hpplay.sdk.source.service;

import android.os.AsyncTask;
import android.text.TextUtils;

import com.hpplay.sdk.source.browse.api.LelinkServiceInfo;
import com.hpplay.sdk.source.browse.data.BrowseInfo;
import com.hpplay.sdk.source.common.utils.HapplayUtils;
import com.hpplay.sdk.source.common.utils.KeepAliveUtitls;
import com.hpplay.sdk.source.log.Logger;
import com.hpplay.sdk.source.player.BasePlayer;
import com.hpplay.sdk.source.player.DlnaPlayer;
import com.hpplay.sdk.source.protocol.AirplayClient;

import java.util.concurrent.Executors;

public class DlnaLinkService extends LelinkService {


    public static final String TAG = "DlnaLinkService";
    /**
     * Set by a successful probe or keep-alive check, and cleared by both failure paths, disconnect
     * and release.
     */
    public boolean serviceConnected;
    public String host;
    public int port;
    public boolean checking;
    /**
     * Created once. release interrupts it but keeps the reference, so startCheckThread never
     * starts a second thread.
     */
    public DlnaCheckThread checkThread;
    public AirplayClient dlnaClient;
    public LelinkService.ConnectFailedListener failListener;
    public BrowseInfo browserInfo;
    public BasePlayer player;

    public DlnaLinkService() {

        dlnaClient = new AirplayClient();
    }


    private void startCheckThread() {
        if (checkThread == null) {
            checkThread = new DlnaCheckThread();
            checkThread.start();
        }
    }

    @Override
    public boolean isConnected() {
        return serviceConnected;
    }


    @Override
    public void start() {
        super.start();
        // With no entry 3, or no "dlna_location" extra, start returns after the base session setup
        // and no result callback follows.
        browserInfo = this.serviceInfo.getBrowserInfos().get(3);
        if (browserInfo != null) {
            String location = browserInfo.getExtras().get("dlna_location");
            if (TextUtils.isEmpty(location)) return;
            host = HapplayUtils.getHost(location);
            port = HapplayUtils.getPort(location);
            dlnaClient.connect(host, port,
                    new AirplayClient.AirplayResultListener() {
                        @Override
                        public void onResult(String response) {
                            Logger.e(TAG, "result--->" + response);
                            Logger.e(TAG, "connect result over --> ");
                            if (DlnaLinkService.this.stopped) return;
                            // Both outcomes need connectListener, which release nulls, so a reply
                            // that arrives without a listener changes nothing.
                            if (null != connectListener) {
                                if (TextUtils.equals(response, "success")) {

                                    serviceConnected = true;
                                    // Success is reported only from the task's onPostExecute, once
                                    // the player exists.
                                    new DlnaConnectTask().executeOnExecutor(Executors.newCachedThreadPool());
                                    dlnaClient.close();
                                } else {
                                    // Reported with source ERROR_DEFAULT. The fail listener then
                                    // gets 212011.
                                    reportFailure();
                                    if (failListener != null) {
                                        failListener.onConnectFailed(212011);
                                    }
                                    // Without an internet entry (4), the device is also marked
                                    // disconnected here with 212010 and 212011. With entry 4, no
                                    // onDisconnect is sent from this callback.
                                    if (serviceInfo.getBrowserInfos().get(4) == null) {
                                        serviceInfo.setConnect(false);
                                        connectListener.onDisconnect(serviceInfo, 212010, 212011);
                                    }
                                    serviceConnected = false;
                                    release();
                                }
                            }
                        }
                    });

        }
    }


    @Override
    public void disconnect() {
        serviceConnected = false;
        release();
    }

    /**
     * super.release sets stopped first. The check loop ends because checking is cleared and the
     * interrupt wakes its sleep. serviceInfo becomes null, so getServiceInfo returns null from
     * here on.
     */
    @Override
    public void release() {
        super.release();
        this.connectListener = null;
        checking = false;
        if (checkThread != null) {
            checkThread.interrupt();
        }
        serviceConnected = false;
        browserInfo = null;
        serviceInfo = null;
        if (player != null) {
            player.release();
            player = null;
        }
        if(dlnaClient != null){
            dlnaClient.close();
            dlnaClient = null;
        }
    }

    @Override
    public BasePlayer getPlayer() {
        return player;
    }

    @Override
    public void setFailListener(LelinkService.ConnectFailedListener failListener) {
        this.failListener = failListener;
    }

    @Override
    public LelinkServiceInfo getServiceInfo() {
        return serviceInfo;
    }

    /**
     * Polls the device over TCP while checking is set and the service is not stopped, sleeping
     * retryDelay between checks. Failures shorten the interval to 5 s.
     */
    public class DlnaCheckThread extends Thread {
        public KeepAliveUtitls keepAlive;
        /**
         * Starts at -1, so the first success makes it 0 and logs "state is online". Every tenth
         * success after that logs again.
         */
        public int checkCount = -1;

        public DlnaCheckThread() {
            super();
            this.setName("serviceCheckDLNA");
            keepAlive = new KeepAliveUtitls();
        }

        @Override
        public void run() {
            super.run();
            checking = true;
            // stopped also ends the loop when release() came before this thread ran.
            while (checking && !stopped) {
                if (serviceInfo != null) {
                    boolean result = KeepAliveUtitls.tcpCheckTvState(serviceInfo.getName(),
                            DlnaLinkService.this.host, DlnaLinkService.this.port);
                    if (result) {
                        // The sleep uses the interval before it grows. From 10 the sleeps run 10,
                        // 11 ... 26 s. At 26 the interval resets to 10 and is raised to 11, so
                        // later cycles run 11 ... 26 s. After a failure, growth restarts from 5.
                        retryDelay = checkInterval * 1000;
                        if (checkInterval > 25) {
                            checkInterval = 10;
                        }
                        checkInterval++;
                        serviceConnected = true;
                        failCount = 0;
                        checkCount++;
                        if (checkCount % 10 == 0) {
                            Logger.e(TAG, "state is online");
                        }
                    } else {

                        checkInterval = 5;
                        retryDelay = checkInterval * 1000;
                        // A success resets failCount, so 16 failures in a row trigger the
                        // disconnect.
                        failCount++;
                        if (failCount > 15) {
                            if (connectListener != null) {
                                Logger.e(TAG, "DLNA state is offline");
                                serviceInfo.setConnect(false);
                                connectListener.onDisconnect(serviceInfo, 212000, 212001);
                            }
                            serviceConnected = false;
                            // release runs on this thread and interrupts it. The loop still ends,
                            // because release cleared checking and set stopped.
                            release();
                        }
                    }
                    try {
                        Thread.sleep(retryDelay);
                    } catch (InterruptedException e) {
                        Logger.logException(TAG, e);
                    }
                }
            }
            keepAlive = null;
        }
    }

    @Override
    public int getProtocolType() {
        return 3;
    }

    /**
     * onPostExecute runs on the main thread, so onConnectSuccess and the keep-alive start happen
     * only after doInBackground has built the player.
     */
    public class DlnaConnectTask extends AsyncTask<Void, Integer, Void> {

        @Override
        public Void doInBackground(Void... params) {
            player = new DlnaPlayer();
            player.setSessionId(getSessionId());
            player.init(context, browserInfo, serviceInfo);
            return null;
        }

        @Override
        public void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            // Ignored by the base class if the service was stopped or serviceInfo cleared
            // meanwhile. A player made after that release is released too.
            if (stopped && player != null) {
                player.release();
                player = null;
            }
            DlnaLinkService.this.onConnectSuccess(3);
            startCheckThread();
        }
    }
}
