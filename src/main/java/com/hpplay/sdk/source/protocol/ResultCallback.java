/*
 * Receives the text field of a reply that LelinkConnection matched to its seq.
 */
package com.hpplay.sdk.source.protocol;

public interface ResultCallback {
    void onResult(String result);
}
