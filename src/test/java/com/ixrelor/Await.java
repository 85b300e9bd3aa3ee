package com.ixrelor;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.time.Duration;
import java.util.function.BooleanSupplier;

/**
 * Runs the main looper, where the P2P layer posts its results, until a condition holds. The
 * looper's clock is moved on with the real one, so delayed tasks run in their time.
 */
public class Await {

    public static void until(String what, long timeoutMs, BooleanSupplier condition) {
        long deadline = System.currentTimeMillis() + timeoutMs;
        while (true) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            if (condition.getAsBoolean())
                return;
            if (System.currentTimeMillis() > deadline)
                fail("timed out waiting for " + what);
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /**
     * Runs the main looper for ms.
     */
    public static void idleFor(long ms) {
        long end = System.currentTimeMillis() + ms;
        until("time", ms + 1000, () -> System.currentTimeMillis() >= end);
    }
}
