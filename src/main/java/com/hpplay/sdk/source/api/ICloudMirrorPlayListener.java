/*
 * Receives the start of a cloud mirror with its url, qr and ids, and its stop.
 */
package com.hpplay.sdk.source.api;

public interface ICloudMirrorPlayListener {
    void onCloudMirrorStart(String url, String qr, String id, String uid, String appid);

    void onCloudMirrorStop();
}
