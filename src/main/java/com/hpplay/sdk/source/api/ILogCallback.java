/*
 * Receives one cast log line with its type; unlike LogCallback, it throws no checked exception.
 */
package com.hpplay.sdk.source.api;

public interface ILogCallback {
    void onCastLog(int type, String log);
}
