/*
 * Receives one cast log line with its type, and may throw RemoteException to the caller.
 */
package com.hpplay.sdk.source;

import android.os.RemoteException;

public interface LogCallback {
    void onCastLog(int type, String log) throws RemoteException;
}
