/*
 * Receives a result object for an int action code.
 */
package com.hpplay.sdk.source.browse.api;

public interface IAPICallbackListener {
    void onResult(int action, Object object);
}
