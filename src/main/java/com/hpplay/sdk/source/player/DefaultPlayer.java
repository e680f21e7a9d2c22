/*
 * Drives a receiver through JSON messages on the side connection. Every control method goes
 * through send, which builds the message, waits on the command thread for the connection's
 * callback and hands the text to a BasePlayer Reply. Position answers feed onPosition, and volume
 * answers report the receiver's level. Type 2 data sources mirror instead of sending play.
 */
package com.hpplay.sdk.source.player;

import com.hpplay.sdk.source.protocol.ResultCallback;

import org.json.JSONObject;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * Plays on a receiver reached through the internet: each command is a "command" message on its
 * side channel (IM), and the receiver's reply (position and duration in ms, volume 0 to 1) becomes
 * the event. The position is polled while playing.
 */
public class DefaultPlayer extends BasePlayer {
    public static final String TAG = "DefaultPlayer";
    /**
     * Counted per command; the command thread stays blocked this long, so later commands wait
     * behind a silent receiver.
     */
    public static final int REPLY_TIMEOUT_MS = 10000;

    /**
     * Sends {cmd, name: value} and hands the reply's text on; a reply with an error, or none in
     * time, is no answer.
     */
    void send(final String cmd, final String name, final Object value, final Reply reply) {
        command(new Callable<String>() {
            @Override
            public String call() throws Exception {
                JSONObject message = new JSONObject();
                message.put("type", "command");
                message.put("cmd", cmd);
                if (name != null) {
                    message.put(name, value);
                }
                // The queue carries the answer from whichever thread calls back to the waiting
                // command thread; a callback that never comes makes poll return null after the
                // timeout.
                final BlockingQueue<String> answer = new LinkedBlockingQueue<>();
                connection.send(message, new ResultCallback() {
                    @Override
                    public void onResult(String result) {
                        answer.offer(result);
                    }
                });
                String text = answer.poll(REPLY_TIMEOUT_MS, TimeUnit.MILLISECONDS);
                // Text that is not JSON parses as an empty object, so it counts as an answer and
                // not an error.
                return text == null || state(text).has("error") ? null : text;
            }
        }, reply);
    }

    /**
     * Never null: unparsable text gives an empty object, whose missing fields read as 0.
     */
    static JSONObject state(String text) {
        try {
            return new JSONObject(text);
        } catch (Exception e) {
            return new JSONObject();
        }
    }

    @Override
    public void pollPosition() {
        send("position", null, null, new Reply() {
            @Override
            public void onReply(String body) {
                JSONObject state = state(body);
                long duration = state.optLong("duration");
                long position = state.optLong("position");
                // The end needs a known duration: duration 60000 with position 60000 ends the
                // media, while a duration of 0 never does.
                onPosition(duration, position, duration > 0 && position >= duration);
            }
        });
    }

    @Override
    public void start() {
        if (dataSource.getType() == 2) {
            startMirror();
            return;
        }
        if (playerListener != null) {
            playerListener.onLoading();
        }
        send("play", "url", dataSource.getUrl(), started);
    }

    @Override
    public void pause() {
        send("pause", null, null, paused);
    }

    @Override
    public void resume() {
        send("resume", null, null, started);
    }

    @Override
    public void stop() {
        // Polling stops before the stop is known to succeed, and a running mirror is stopped
        // locally without any message to the receiver.
        handler.removeCallbacks(poll);
        if (stopMirror()) {
            return;
        }
        send("stop", null, null, stopped);
    }

    @Override
    public void seekTo(final int msec) {
        send("seek", "position", msec, seeked(msec));
    }

    private void volume(String name, int value) {
        send("volume", name, value, new Reply() {
            @Override
            public void onReply(String body) {
                if (playerListener != null) {
                    // optDouble gives NaN when the answer has no volume.
                    playerListener.onVolumeChanged((float) state(body).optDouble("volume"));
                }
            }
        });
    }

    /**
     * volume: 0 to 100.
     */
    @Override
    public void setVolume(int volume) {
        volume("volume", volume);
    }

    @Override
    public void addVolume() {
        // The receiver gets a relative step of 10 as delta, so no current level is read first.
        volume("delta", 10);
    }

    @Override
    public void subVolume() {
        volume("delta", -10);
    }
}
