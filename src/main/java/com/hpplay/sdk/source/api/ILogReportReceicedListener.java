/*
 * Receives one message about a log report.
 */
package com.hpplay.sdk.source.api;

public interface ILogReportReceicedListener {
    void onReceive(String msg);
}
