package com.hpplay.sdk.source.api;

public interface IRelevantInfoListener {
    void onSendRelevantInfoResult(int action, String result);

    /**
     * Messages the receiver sends on its own; a listener that only waits for answers ignores them.
     */
    default void onReverseInfoResult(int action, String result) {
    }
}
