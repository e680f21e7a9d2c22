/*
 * Gates mirroring only on the platform level, comparing the running SDK_INT with LOLLIPOP.
 */
package com.hpplay.sdk.source.player;

import android.os.Build;

/**
 * Whether this phone can mirror now: screen capture needs Android 5.0.
 */
public class MirrorLimitChecker {
    public boolean check() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;
    }
}
