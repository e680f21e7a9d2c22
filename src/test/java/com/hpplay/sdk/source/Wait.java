/*
 * Polls a condition from the test thread while advancing Robolectric's main looper, so callbacks
 * that other threads post there get to run.
 */
package com.hpplay.sdk.source;

import static org.junit.Assert.assertTrue;

import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/**
 * Runs the main looper until a condition holds, for work that arrives from other threads.
 */
public class Wait {
    public static void until(String what, BooleanSupplier condition) {
        until(what, condition, 20);
    }

    /**
     * Each 20 ms of waiting lets the main looper's clock run stepMs.
     */
    public static void until(String what, BooleanSupplier condition, long stepMs) {
        // Twenty seconds of wall-clock time, whatever stepMs is; after that the assertion fails
        // and names what was awaited.
        long deadline = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out waiting for " + what, System.currentTimeMillis() < deadline);
            ShadowLooper.idleMainLooper(stepMs, TimeUnit.MILLISECONDS);
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                // An interrupt fails the test.
                throw new AssertionError(e);
            }
        }
    }
}
