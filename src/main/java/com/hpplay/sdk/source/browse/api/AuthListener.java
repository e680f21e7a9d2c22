/*
 * Receives either a success with a description and a tid, or a failure code.
 */
package com.hpplay.sdk.source.browse.api;

public interface AuthListener {
    void onAuthSuccess(String desc, String tid);

    void onAuthFailed(int type);
}
