/*
 * Drives the audio, touch-input and timer plug-ins the way a Unity game would, printing each
 * answer instead of asserting it. startUnityActivity, coords and touch also serve the plug-in
 * tests: they put a View into a Robolectric activity published as UnityPlayer.currentActivity and
 * build multi-pointer touch events to dispatch to it. Touch samples are read back from a ring
 * buffer whose read and write positions come first, so BUFFER_SIZE must be the size passed to Init
 * or printSamples wraps to the wrong slots. run calls Init and EnableInput before it dispatches
 * any touch, then reads the samples after each gesture.
 */
package com.galnevex;

import android.app.Activity;
import android.view.InputDevice;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import com.galnevex.audiopool.AudioPool;
import com.galnevex.unity.input.UnityActivityPlugin;
import com.galnevex.unity.timer.UnityTimerPlugin;
import com.unity3d.player.UnityPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

/**
 * Plays the Unity game's part, with Robolectric as the Android host: makes the activity as Unity's
 * player does, then calls each plug-in's entry points as the game's C# scripts do and prints what
 * they answer. Start it with: mvn -q test -Dtest=UnityHostExample
 */
@RunWith(RobolectricTestRunner.class)
public class UnityHostExample {

    /**
     * Ring size passed to Init and used by printSamples to wrap slot numbers; the two uses must
     * agree.
     */
    private static final int BUFFER_SIZE = 32;

    /**
     * Makes the activity a FrameLayout holding one plain View, as Unity's player holds its
     * surface, sets UnityPlayer.currentActivity to it and returns that View.
     */
    public static View startUnityActivity() {
        // setup() takes the activity through create, start and resume, so a content view can be
        // set and touches dispatched to it.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        FrameLayout layout = new FrameLayout(activity);
        View surface = new View(activity);
        layout.addView(surface);
        activity.setContentView(layout);
        // Publishes this activity in the static field the plug-ins read; each call replaces any
        // activity set before.
        UnityPlayer.currentActivity = activity;
        return surface;
    }

    /** Pointer coordinates for the x, y pairs given, one pointer a pair. */
    public static MotionEvent.PointerCoords[] coords(float... xy) {
        // One pointer per pair; an odd trailing value is dropped by the integer division.
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[xy.length / 2];
        for (int i = 0; i < coords.length; i++) {
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = xy[2 * i];
            coords[i].y = xy[2 * i + 1];
            coords[i].pressure = 1f;
        }
        return coords;
    }

    /** A touch event at the time given (ms), with pointer ids 0, 1, ... at the x, y pairs. */
    public static MotionEvent touch(int action, long time, float... xy) {
        // Ids follow the pair's position in xy, so the first pair is pointer 0 and the second is
        // pointer 1.
        MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[xy.length / 2];
        for (int i = 0; i < properties.length; i++) {
            properties[i] = new MotionEvent.PointerProperties();
            properties[i].id = i;
            properties[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
        }
        // Down time and event time are both time; the remaining arguments give no meta or button
        // state, precision 1, device 0, no edge flags or flags, and the touchscreen as source.
        return MotionEvent.obtain(time, time, action, properties.length, properties, coords(xy),
                0, 0, 1f, 1f, 0, 0, InputDevice.SOURCE_TOUCHSCREEN, 0);
    }

    /** Reads the unread samples as a Unity script does and prints each one unpacked. */
    private static void printUnreadSamples() {
        // As the plug-in test shows, this call also marks every unread sample read, so calling it
        // again answers an empty range.
        byte[] pos = UnityActivityPlugin.UnityActivityPlugin_getReadPos32192832();
        System.out.println("getReadPos -> " + Arrays.toString(pos));
        printSamples(pos, UnityActivityPlugin.UnityActivityPlugin_getSamples_Types_IDs32192833(),
                UnityActivityPlugin.UnityActivityPlugin_getSamples_Times32192834(),
                UnityActivityPlugin.UnityActivityPlugin_getSamples_XYs32192835());
    }

    /** Unread samples lie in slots ReadPos + 1 .. WritePos, wrapping. */
    private static void printSamples(byte[] pos, short[] typesIds, int[] times, int[] xys) {
        // pos[0] is the read position and pos[1] the write position, and equal positions mean
        // nothing is unread; with BUFFER_SIZE 32 and positions {30, 1}, slots 31, 0 and 1 are
        // printed.
        for (int i = pos[0]; i != pos[1]; ) {
            i = (i + 1) % BUFFER_SIZE;
            // The high byte of typesIds is the action (0 down, 1 up, 2 move) and the low byte is
            // the pointer id; xys holds x in its high 16 bits and y in its low 16, each a signed
            // count of quarter units, so 0x019100C8 prints as x 100.25, y 50.00.
            System.out.printf("  action %d, pointer %d, time %d, x %.2f, y %.2f%n",
                    (typesIds[i] >> 8) & 0xFF, typesIds[i] & 0xFF, times[i],
                    (short) (xys[i] >> 16) / 4f, (short) xys[i] / 4f);
        }
    }

    @Test
    public void run() {
        View surface = startUnityActivity();
        Activity activity = UnityPlayer.currentActivity;

        System.out.println("== AudioPool");
        // The activity serves as the context; AudioPoolTest shows that a null one throws.
        AudioPool pool = (AudioPool) AudioPool.AudioPool_createInstance32192824(activity);
        System.out.println("createInstance -> " + pool);
        int soundId = pool.AudioPool_register32192825("beep.wav");
        System.out.println("register beep.wav -> " + soundId);
        // AudioPoolTest expects -1 here for an asset that cannot be found, not an exception.
        System.out.println("register missing.wav -> " + pool.AudioPool_register32192825("missing.wav"));
        // A non-zero answer is a started stream, as AudioPoolTest expects.
        System.out.println("play -> stream " + pool.AudioPool_play32192826(soundId, 1f, 1f, 0, 0, 1f));
        // AudioPoolTest shows that a register after destroy throws NullPointerException, so the
        // pool is not used past this point.
        pool.AudioPool_destroy();
        System.out.println("destroy done");

        System.out.println("== UnityActivityPlugin");
        UnityActivityPlugin input = UnityActivityPlugin.UnityActivityPlugin_getInstance32192827();
        System.out.println("getInstance -> " + input);
        // Init sizes the ring, and printSamples only wraps correctly because this is BUFFER_SIZE.
        input.UnityActivityPlugin_Init32192828(BUFFER_SIZE);
        UnityActivityPlugin.UnityActivityPlugin_EnableInput32192829();
        System.out.println("Init(" + BUFFER_SIZE + "), EnableInput; two-finger gesture:");
        // Puts pointer index 1 into the action's index bits, so the POINTER_DOWN and POINTER_UP
        // below name the second finger.
        int pointer1 = 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT;
        surface.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, 5000, 10, 20));
        // 100.3 is stored as 401 quarter units and prints back as 100.25.
        surface.dispatchTouchEvent(touch(MotionEvent.ACTION_POINTER_DOWN | pointer1, 5010, 10, 20, 100.3f, 50));
        MotionEvent move = touch(MotionEvent.ACTION_MOVE, 5020, 12, 22, 102, 52);
        // addBatch makes (14, 24) and (104, 54) at 5030 the current positions and keeps the 5020
        // ones as history, which the plug-in writes first, with its time negated.
        move.addBatch(5030, coords(14, 24, 104, 54), 0);
        surface.dispatchTouchEvent(move);
        surface.dispatchTouchEvent(touch(MotionEvent.ACTION_POINTER_UP | pointer1, 5040, 14, 24, 104, 54));
        surface.dispatchTouchEvent(touch(MotionEvent.ACTION_UP, 5050, 14, 24));
        printUnreadSamples();

        System.out.println("a tap, read with GetAllSamples:");
        surface.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, 6000, 200, 300));
        surface.dispatchTouchEvent(touch(MotionEvent.ACTION_UP, 6040, 200, 300));
        // The one array holds the positions, the types and ids, the times and the xys, and the
        // call marks them read just as getReadPos does.
        Object[] all = UnityActivityPlugin.GetAllSamples();
        byte[] pos = (byte[]) all[0];
        System.out.println("GetAllSamples positions -> " + Arrays.toString(pos));
        printSamples(pos, (short[]) all[1], (int[]) all[2], (int[]) all[3]);

        System.out.println("a finger down, ClearInput, its move (ignored) and up:");
        surface.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, 7000, 50, 50));
        // After ClearInput the finger already down is ignored, so its move at 7010 is not
        // captured; the plug-in test still expects its up to be recorded.
        UnityActivityPlugin.UnityActivityPlugin_ClearInput32192831();
        surface.dispatchTouchEvent(touch(MotionEvent.ACTION_MOVE, 7010, 60, 60));
        surface.dispatchTouchEvent(touch(MotionEvent.ACTION_UP, 7020, 60, 60));
        printUnreadSamples();

        UnityActivityPlugin.UnityActivityPlugin_DisableInput32192830();
        // While input is off the plug-in does not take the event, and the plain view has no
        // listener, so dispatch answers false.
        System.out.println("DisableInput; a touch is left to normal dispatch, handled: "
                + surface.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, 8000, 70, 70)));
        surface.dispatchTouchEvent(touch(MotionEvent.ACTION_UP, 8010, 70, 70));
        // Nothing was captured while input was off, so this prints an empty range.
        printUnreadSamples();

        UnityActivityPlugin.UnityActivityPlugin_EnableInput32192829();
        surface.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, 9000, 80, 80));
        surface.dispatchTouchEvent(touch(MotionEvent.ACTION_UP, 9010, 80, 80));
        // resetAllInput drops the tap just captured, so the read below prints no samples.
        UnityActivityPlugin.UnityActivityPlugin_resetAllInput();
        System.out.println("EnableInput, a tap, resetAllInput:");
        printUnreadSamples();

        System.out.println("== UnityTimerPlugin");
        System.out.println("getInstance -> " + UnityTimerPlugin.UnityTimerPlugin_getInstance32192821());
        System.out.println("getSystemClock -> " + UnityTimerPlugin.UnityTimerPlugin_getSystemClock32192822() + " ms");
        // UnityTimerPluginTest expects the first nano reading to be zero, so this second call
        // shows how far the clock has moved since then.
        System.out.println("getSystemClockNano -> " + UnityTimerPlugin.UnityTimerPlugin_getSystemClockNano32192823() + " ns");
        System.out.println("getSystemClockNano -> " + UnityTimerPlugin.UnityTimerPlugin_getSystemClockNano32192823() + " ns");
    }
}
