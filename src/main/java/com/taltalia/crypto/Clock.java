/*
 * Gives the wall-clock time in epoch milliseconds, boxed as a Long.
 */
package com.taltalia.crypto;

/**
 * The current time in milliseconds.
 */
public class Clock {
    public static Long now() {
        return System.currentTimeMillis();
    }
}
