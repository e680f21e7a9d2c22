/*
 * Receives playback events: state changes, errors and info as code pairs or text, the position
 * within the duration, seek ends, and volume as a float percent.
 */
package com.hpplay.sdk.source.api;

public interface ILelinkPlayerListener {
    void onStart();

    void onPause();

    void onLoading();

    void onStop();

    void onCompletion();

    void onError(int what, int extra);

    void onInfo(int what, int extra);

    void onInfo(int what, String data);

    void onPositionUpdate(long duration, long position);

    void onSeekComplete(int position);

    void onVolumeChanged(float percent);
}
