package com.galnevex.audiopool;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.media.AudioManager;
import android.media.SoundPool;

import java.io.IOException;

public class AudioPool {

    private static final int SRC_QUALITY = 0;
    private static final int MAX_STREAMS = 4;
    private static final int STREAM_TYPE = AudioManager.STREAM_MUSIC;

    private final Object mLock = new Object();

    private Context mContext;
    private AssetManager mAssetMan;
    private SoundPool mSoundPool;

    /**
     * Throws on a null context, so every instance starts with a live asset manager and pool.
     */
    private AudioPool(Context context) {

        if (context == null) {
            throw new NullPointerException("AudioPool_context arg");
        }
        mContext = context;
        mAssetMan = context.getAssets();
        // At most MAX_STREAMS (4) sounds play at once; SoundPool stops lower-priority streams to
        // make room for new ones.
        mSoundPool = new SoundPool(MAX_STREAMS, STREAM_TYPE, SRC_QUALITY);
    }

    public static Object AudioPool_createInstance32192824(Context context) {

        return new AudioPool(context);

    }

    /**
     * Releases the pool and drops every reference. Register and play must not be called
     * afterwards, because they use the nulled fields.
     */
    public void AudioPool_destroy() {

        synchronized (mLock) {
            mSoundPool.release();
            mSoundPool = null;
            mAssetMan = null;
            mContext = null;
        }

    }

    /**
     * Register a new sound clip in the SoundPool.
     *
     * @param soundFile relative path to the sound asset
     * @return a new sound id, or -1 if the asset could not be opened
     */
    public int AudioPool_register32192825(String soundFile) {

        synchronized (mLock) {

            AssetFileDescriptor afd;
            try {
                afd = mAssetMan.openFd(soundFile);
            } catch (IOException e) {
                return -1;
            }
            // Loads at priority 1. Loading finishes asynchronously, so a returned id may not be
            // playable right away. SoundPool keeps its own copy of the descriptor.
            int soundId = mSoundPool.load(afd, 1);
            try {
                afd.close();
            } catch (IOException e) {
                // The clip is loaded; only this descriptor could not be closed.
            }
            return soundId;

        }

    }

    /**
     * Play a sound.
     *
     * @param soundId   The sound ID of the sound to play.
     * @param leftVol   Left volume value (range = 0.0 to 1.0)
     * @param rightVol  Right volume value (range = 0.0 to 1.0)
     * @param pri       Stream priority (0 = lowest priority)
     * @param loop      Loop mode (0 = no loop, -1 = loop forever)
     * @param rate      Playback rate (1.0 = normal playback, range 0.5 to 2.0)
     *
     * @return a unique stream ID that can be subsequently used to refer to the stream being played.
     */
    public int AudioPool_play32192826(int soundId, float leftVol, float rightVol, int pri, int loop, float rate) {

        synchronized (mLock) {

            // SoundPool.play returns 0 when no stream could be started.
            return mSoundPool.play(soundId, leftVol, rightVol, pri, loop, rate);

        }

    }

}
