/*
 * Base receiver of IM messages. Its default onMsg logs only the message type at debug level, never
 * the text.
 */
package com.hpplay.sdk.source.callback;

import com.hpplay.sdk.source.log.Logger;

/**
 * A message from the IM client: its type and text. Subclasses call super first.
 */
public class MessageCallback {
    public void onMsg(long type, String msg) {
        Logger.d("MessageCallback", "onMsg " + type);
    }
}
