package com.landarel.util;

import java.util.concurrent.ThreadLocalRandom;

/** Provides useful time functionality. */
public class Time {

    private Time() {
        // does nothing
    }

    /**
     * Pauses the current thread for the supplied
     * number of milliseconds. An interruption ends
     * the pause early and leaves the thread's
     * interrupted status set.
     *
     * @param millis the number of milliseconds
     */
    public static void sleep(final long millis) {
        if (millis <= 0) {
            return;
        }

        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /**
     * Pauses the current thread for a random number
     * of milliseconds between the supplied bounds,
     * both inclusive.
     *
     * @param min the least number of milliseconds
     * @param max the greatest number of milliseconds
     */
    public static void sleep(final long min, final long max) {
        if (max <= min) {
            sleep(min);
            return;
        }

        sleep(ThreadLocalRandom.current().nextLong(min, max + 1));
    }

}
