/*
 * Holds a lazily created singleton and two static clock helpers, wall-clock milliseconds and a
 * nanosecond counter measured from the first call of the nano method, which need no instance.
 */
package com.galnevex.unity.timer;

import android.app.Activity;

public final class UnityTimerPlugin {

    // lock guarding singleton creation
    private static final Object UnityTimerPlugin_SINGLETON_LOCK = new Object();
    private static volatile UnityTimerPlugin UnityTimerPlugin_instance = null;
    private static Activity UnityTimerPlugin_unityActivity = null;

    private static long baseNanoTime = 0;

    public static UnityTimerPlugin UnityTimerPlugin_getInstance32192821()
    {
        UnityTimerPlugin result = UnityTimerPlugin_instance;
        if (result == null) {
            synchronized (UnityTimerPlugin_SINGLETON_LOCK) {
                // Re-reading inside the lock makes two threads that both saw null create only one
                // instance.
                result = UnityTimerPlugin_instance;
                if (result == null)
                    UnityTimerPlugin_instance = new UnityTimerPlugin();
            }
        }
        return UnityTimerPlugin_instance;
    }

    private UnityTimerPlugin(){
    }

    // Get current wall-clock time in milliseconds
    public static long UnityTimerPlugin_getSystemClock32192822(){
        return System.currentTimeMillis();
    }

    // Get nanoseconds elapsed since the first call
    public static long UnityTimerPlugin_getSystemClockNano32192823(){
        long timer = System.nanoTime();
        // The first call stores its reading as the base and returns 0; e.g. with a base of 5000, a
        // later reading of 8000 returns 3000.
        if(baseNanoTime == 0) baseNanoTime = timer;
        return timer - baseNanoTime;
    }
}
