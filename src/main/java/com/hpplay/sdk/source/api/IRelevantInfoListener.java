/*
 * Receives the text results, per action code, of sending relevant info and of reverse info.
 */
package com.hpplay.sdk.source.api;

public interface IRelevantInfoListener {
    void onSendRelevantInfoResult(int action, String result);

    void onReverseInfoResult(int action, String result);
}
