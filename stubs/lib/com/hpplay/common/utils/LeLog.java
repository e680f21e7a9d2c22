// Stand-in for the maker's common library (not available): switchable traces to android.util.Log.
package com.hpplay.common.utils;

import android.util.Log;

public class LeLog {
    /**
     * Debug and info traces; warnings and errors always pass.
     */
    public static volatile boolean traceEnabled = false;

    public static void enableAllTrace() {
        traceEnabled = true;
    }

    public static void enableTrace(boolean enable) {
        traceEnabled = enable;
    }

    public static void d(String tag, String msg) {
        if (traceEnabled) {
            Log.d(tag, msg);
        }
    }

    public static void i(String tag, String msg) {
        if (traceEnabled) {
            Log.i(tag, msg);
        }
    }

    public static void w(String tag, String msg) {
        Log.w(tag, msg);
    }

    public static void e(String tag, String msg) {
        Log.e(tag, msg);
    }
}
