package com.hpplay.sdk.source.player;

/**
 * Whether this phone can mirror now.
 */
public class MirrorLimitChecker {
    public boolean check() {
        return true;
    }
}
