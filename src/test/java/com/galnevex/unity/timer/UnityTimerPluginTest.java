/*
 * Checks the timer plug-in's three static entry points: getInstance answers one object,
 * getSystemClock follows System.currentTimeMillis, and the nano clock answers zero at its first
 * reading and elapsed nanoseconds after that.
 */
package com.galnevex.unity.timer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class UnityTimerPluginTest {

    @Test
    public void getInstanceAnswersOneInstance() {
        assertSame(UnityTimerPlugin.UnityTimerPlugin_getInstance32192821(),
                UnityTimerPlugin.UnityTimerPlugin_getInstance32192821());
    }

    @Test
    public void systemClockIsTheWallClockInMs() {
        long before = System.currentTimeMillis();
        long clock = UnityTimerPlugin.UnityTimerPlugin_getSystemClock32192822();
        // Bracketing the call with two wall-clock reads allows for the time that passes during it.
        assertTrue(before <= clock && clock <= System.currentTimeMillis());
    }

    @Test
    public void nanoClockAnswersZeroFirstAndGrowsAfter() throws InterruptedException {
        assertEquals(0, UnityTimerPlugin.UnityTimerPlugin_getSystemClockNano32192823());
        Thread.sleep(2);
        // The sleep lasts at least 2 ms, so at least 2,000,000 ns must have passed since the zero
        // reading.
        assertTrue(UnityTimerPlugin.UnityTimerPlugin_getSystemClockNano32192823() >= 2_000_000);
    }
}
