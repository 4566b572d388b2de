/*
 * Checks AudioPool against a Robolectric activity: creation needs a non-null context, register
 * answers -1 for an absent asset, play of a registered clip answers a non-zero stream, and destroy
 * leaves the pool unusable. setUp makes a fresh activity and pool before each test.
 */
package com.galnevex.audiopool;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertThrows;

import com.galnevex.UnityHostExample;
import com.unity3d.player.UnityPlayer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AudioPoolTest {

    private AudioPool pool;

    @Before
    public void setUp() {
        UnityHostExample.startUnityActivity();
        pool = (AudioPool) AudioPool.AudioPool_createInstance32192824(UnityPlayer.currentActivity);
    }

    @Test
    public void createWithoutContextThrows() {
        NullPointerException e = assertThrows(NullPointerException.class,
                () -> AudioPool.AudioPool_createInstance32192824(null));
        // The exact message is part of what is checked.
        assertEquals("AudioPool_context arg", e.getMessage());
    }

    @Test
    public void registerAnswersAnIdOrMinusOneForAMissingAsset() {
        assertNotEquals(-1, pool.AudioPool_register32192825("beep.wav"));
        assertEquals(-1, pool.AudioPool_register32192825("missing.wav"));
    }

    @Test
    public void playOfARegisteredClipStartsAStream() {
        int soundId = pool.AudioPool_register32192825("beep.wav");
        assertNotEquals(0, pool.AudioPool_play32192826(soundId, 1f, 1f, 0, 0, 1f));
    }

    @Test
    public void destroyDropsThePool() {
        pool.AudioPool_destroy();
        // After destroy, register throws NullPointerException rather than answering -1.
        assertThrows(NullPointerException.class, () -> pool.AudioPool_register32192825("beep.wav"));
    }
}
