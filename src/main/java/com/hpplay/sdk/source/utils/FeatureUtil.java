/*
 * Two process-wide switches kept as plain public statics, writable by any caller; the getters only
 * read them.
 */
package com.hpplay.sdk.source.utils;

public class FeatureUtil {
    /**
     * Turns the cloud device manager off.
     */
    public static boolean disabled = false;
    /**
     * Lets the internet player mirror.
     */
    public static boolean defaultPlayerEnabled = true;

    public static boolean isDisabled() {
        return disabled;
    }

    public static boolean isDefaultPlayerEnabled() {
        return defaultPlayerEnabled;
    }
}
