// Stand-in for the mirror engine (screen capture, encoder and stream), which would outgrow all its
// callers and which Robolectric can't run (it has no MediaProjection): it takes the capture intent,
// the receiver and the settings, keeps them, and reports started and stopped.
package com.hpplay.sdk.source.mirror;

import android.content.Intent;
import android.view.Display;

import com.hpplay.sdk.source.api.IDebugAVListener;
import com.hpplay.sdk.source.browse.api.LelinkServiceInfo;
import com.hpplay.sdk.source.common.store.Session;

public class MirrorEngine {
    public interface Listener {
        void onStarted();

        void onStopped();
    }

    public Intent captureIntent;
    public LelinkServiceInfo device;
    public int maxBitrate;
    public int minBitrate;
    public int frameBitrate;
    public boolean inner = true;
    public Display display;
    public boolean running;
    /**
     * The last PCM block the app handed over, and how many it handed over.
     */
    public byte[] pcmData;
    public int sampleRate;
    public int channelCount;
    public int pcmCount;
    private Listener listener;

    public void start(Intent captureIntent, LelinkServiceInfo device, int maxBitrate, int minBitrate, int frameBitrate, Listener listener) {
        this.captureIntent = captureIntent;
        this.device = device;
        this.maxBitrate = maxBitrate;
        this.minBitrate = minBitrate;
        this.frameBitrate = frameBitrate;
        this.listener = listener;
        running = true;
        debug(1, "mirror started to " + (device != null ? device.getName() : null) + " bitrate " + minBitrate + "-" + maxBitrate);
        listener.onStarted();
    }

    /**
     * inner: the phone's own screen is captured; otherwise display, the external screen, is.
     */
    public void setScreen(boolean inner, Display display) {
        this.inner = inner;
        this.display = display;
        debug(2, inner ? "inner screen" : "external screen " + (display != null ? display.getDisplayId() : -1));
    }

    public void updatePCMData(int sizeInBytes, int channelCount, int audioFormat, byte[] pcmData, int presentationTimeUs, int sampleRate) {
        this.pcmData = pcmData;
        this.channelCount = channelCount;
        this.sampleRate = sampleRate;
        pcmCount++;
    }

    public void stop() {
        if (!running) {
            return;
        }
        running = false;
        debug(3, "mirror stopped");
        if (listener != null) {
            listener.onStopped();
        }
    }

    private void debug(int type, String info) {
        IDebugAVListener debugAVListener = Session.getInstance().debugAVListener;
        if (debugAVListener != null) {
            debugAVListener.onDebugInfo(type, info);
        }
    }
}
