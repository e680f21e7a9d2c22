/*
 * Adds danmaku to the parent player: each item goes out as a one-way message on the side
 * connection, with no reply awaited and no listener event.
 */
package com.hpplay.sdk.source.player;

import com.hpplay.sdk.source.log.Logger;

import org.json.JSONObject;

/**
 * Plays on a new-lelink receiver: as AirPlayPlayer on its airplay port, and danmaku (bullet
 * comments) through the side channel.
 */
public class DanmakuPlayer extends AirPlayPlayer {
    public static final String TAG = "DanmakuPlayer";

    /**
     * Shows danmaku on the receiver: a "danmaku" message with its text (or its JSON) as content.
     */
    @Override
    public void sendDanmaku(Object danmaku) {
        if (connection == null) {
            Logger.w(TAG, "sendDanmaku ignore, no side channel");
            return;
        }
        try {
            JSONObject message = new JSONObject();
            message.put("type", "danmaku");
            // A JSONObject is nested as an object; anything else, null included, is sent as its
            // string form.
            message.put("content", danmaku instanceof JSONObject ? danmaku : String.valueOf(danmaku));
            connection.send(message, null);
        } catch (Exception e) {
            Logger.e(TAG, e);
        }
    }
}
