/*
 * Receives either a success with a description and a tid, or a failure code.
 */
package com.hpplay.sdk.source;

public interface PcAuthListener {
    void onAuthSuccess(String desc, String tid);

    void onAuthFailed(int type);
}
