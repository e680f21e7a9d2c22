/*
 * Receives debug text for audio and video, tagged with an int type.
 */
package com.hpplay.sdk.source.api;

public interface IDebugAVListener {
    void onDebugInfo(int type, String info);
}
