/*
 * Checks how the input plug-in packs touches dispatched to the surface into its ring: the action
 * in the high byte and the pointer id in the low byte, the time counted from the gesture's first
 * down plus 100000, and x and y in quarter units. Each test restarts the plug-in through start,
 * sends events with send, and reads back what is unread with unread or GetAllSamples, and both of
 * these mark the samples read. Expected strings read as "type_id time xy": 0000 is a down of
 * pointer 0, 0101 an up of pointer 1, 0200 a move, and every up carries FFFCFFFC in xy.
 */
package com.galnevex.unity.input;

import static com.galnevex.UnityHostExample.coords;
import static com.galnevex.UnityHostExample.touch;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.view.MotionEvent;
import android.view.View;

import com.galnevex.UnityHostExample;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class UnityActivityPluginTest {

    /**
     * Pointer index 1 in the action's index bits, so POINTER_DOWN and POINTER_UP refer to the
     * second pointer.
     */
    private static final int POINTER_1 = 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT;

    private View surface;
    /**
     * Must equal the size given to Init, since samples wraps slot numbers by it.
     */
    private int bufferSize;

    /** The plug-in's state is static: every test starts it again as a Unity script would. */
    private void start(int size) {
        bufferSize = size;
        surface = UnityHostExample.startUnityActivity();
        UnityActivityPlugin plugin = UnityActivityPlugin.UnityActivityPlugin_getInstance32192827();
        assertSame(plugin, UnityActivityPlugin.UnityActivityPlugin_getInstance32192827());
        plugin.UnityActivityPlugin_Init32192828(size);
        UnityActivityPlugin.UnityActivityPlugin_EnableInput32192829();
        // ClearInput and resetAllInput forget any finger and sample left by an earlier test, so
        // each test starts with nothing unread.
        UnityActivityPlugin.UnityActivityPlugin_ClearInput32192831();
        UnityActivityPlugin.UnityActivityPlugin_resetAllInput();
    }

    @Before
    public void setUp() {
        start(16);
    }

    /** Each unread sample as "type_id time xy", type_id and xy in hex; marks them read. */
    private List<String> unread() {
        // This call itself marks the range read, as the first test checks with {0, 1} and then {1,
        // 1}.
        byte[] pos = UnityActivityPlugin.UnityActivityPlugin_getReadPos32192832();
        return samples(pos, UnityActivityPlugin.UnityActivityPlugin_getSamples_Types_IDs32192833(),
                UnityActivityPlugin.UnityActivityPlugin_getSamples_Times32192834(),
                UnityActivityPlugin.UnityActivityPlugin_getSamples_XYs32192835());
    }

    private List<String> samples(byte[] pos, short[] typesIds, int[] times, int[] xys) {
        List<String> samples = new ArrayList<>();
        for (int i = pos[0]; i != pos[1]; ) {
            i = (i + 1) % bufferSize;
            // The mask stops a short with its top bit set from printing sign-extended to eight hex
            // digits.
            samples.add(String.format("%04X %d %08X", typesIds[i] & 0xFFFF, times[i], xys[i]));
        }
        return samples;
    }

    private boolean send(int action, long time, float... xy) {
        return surface.dispatchTouchEvent(touch(action, time, xy));
    }

    @Test
    public void firstTouchDownIsPackedAndReadPosMarksAllRead() {
        assertTrue(send(MotionEvent.ACTION_DOWN, 5000, 100.3f, 50));
        // Positions start at 0 and the first sample goes to slot 1, so read 0 and write 1 mean one
        // unread sample.
        assertArrayEquals(new byte[] {0, 1}, UnityActivityPlugin.UnityActivityPlugin_getReadPos32192832());
        assertEquals(0x0000, UnityActivityPlugin.UnityActivityPlugin_getSamples_Types_IDs32192833()[1]);
        assertEquals(100000, UnityActivityPlugin.UnityActivityPlugin_getSamples_Times32192834()[1]);
        // x 100.3 becomes 401 quarter units (0x0191) in the high half, and y 50 becomes 200
        // (0x00C8) in the low half.
        assertEquals(0x019100C8, UnityActivityPlugin.UnityActivityPlugin_getSamples_XYs32192835()[1]);
        assertArrayEquals(new byte[] {1, 1}, UnityActivityPlugin.UnityActivityPlugin_getReadPos32192832());
    }

    @Test
    public void pointerDownAndUpFoldIntoDownAndUpWithTheIdInTheLowByte() {
        send(MotionEvent.ACTION_DOWN, 5000, 1, 2);
        send(MotionEvent.ACTION_POINTER_DOWN | POINTER_1, 5010, 1, 2, 3, 4);
        send(MotionEvent.ACTION_POINTER_UP | POINTER_1, 5020, 1, 2, 3, 4);
        send(MotionEvent.ACTION_UP, 5030, 1, 2);
        // The POINTER_DOWN of index 1 folds into down 0001 and the POINTER_UP into up 0101; (1, 2)
        // gives 4 and 8 quarter units, 00040008, and (3, 4) gives 000C0010.
        assertEquals(Arrays.asList("0000 100000 00040008", "0001 100010 000C0010",
                "0101 100020 FFFCFFFC", "0100 100030 FFFCFFFC"), unread());
    }

    @Test
    public void moveWritesItsHistoryFirstWithTimesNegated() {
        send(MotionEvent.ACTION_DOWN, 5000, 10, 10);
        MotionEvent move = touch(MotionEvent.ACTION_MOVE, 5010, 20, 20);
        move.addBatch(5020, coords(30, 30), 0);
        surface.dispatchTouchEvent(move);
        // The 5010 history sample at (20, 20) comes out first with time -100010, then the current
        // 5020 sample at (30, 30), which is 0x50 and 0x78 quarter units.
        assertEquals(Arrays.asList("0000 100000 00280028", "0200 -100010 00500050",
                "0200 100020 00780078"), unread());
    }

    @Test
    public void getAllSamplesGivesTheUnreadSamplesInOneCall() {
        send(MotionEvent.ACTION_DOWN, 5000, 100.3f, 50);
        send(MotionEvent.ACTION_UP, 5010, 100.3f, 50);
        Object[] all = UnityActivityPlugin.GetAllSamples();
        assertEquals(Arrays.asList("0000 100000 019100C8", "0100 100010 FFFCFFFC"),
                samples((byte[]) all[0], (short[]) all[1], (int[]) all[2], (int[]) all[3]));
        // GetAllSamples already marked the two samples read.
        assertEquals(Arrays.asList(), unread());
    }

    @Test
    public void whileInputIsOffNothingIsCapturedAndTouchesGoToNormalDispatch() {
        send(MotionEvent.ACTION_DOWN, 5000, 1, 1);
        UnityActivityPlugin.UnityActivityPlugin_DisableInput32192830();
        // false shows the plug-in left the event to normal dispatch.
        assertFalse(send(MotionEvent.ACTION_MOVE, 5010, 2, 2));
        UnityActivityPlugin.UnityActivityPlugin_EnableInput32192829();
        // Off also forgot the finger that was down, so its moves stay out.
        send(MotionEvent.ACTION_MOVE, 5020, 3, 3);
        assertEquals(Arrays.asList("0000 100000 00040004"), unread());
    }

    @Test
    public void afterClearInputAFingerAlreadyDownIsIgnoredUntilItLifts() {
        send(MotionEvent.ACTION_DOWN, 5000, 1, 1);
        UnityActivityPlugin.UnityActivityPlugin_ClearInput32192831();
        send(MotionEvent.ACTION_MOVE, 5010, 2, 2);
        send(MotionEvent.ACTION_UP, 5020, 2, 2);
        send(MotionEvent.ACTION_DOWN, 5030, 3, 3);
        send(MotionEvent.ACTION_MOVE, 5040, 4, 4);
        // The up at 5020 is still written, with time 100000, and the down at 5030 starts a new
        // time base; the move at 5010 is missing.
        assertEquals(Arrays.asList("0000 100000 00040004", "0100 100000 FFFCFFFC",
                "0000 100000 000C000C", "0200 100010 00100010"), unread());
    }

    @Test
    public void resetAllInputDiscardsUnreadSamples() {
        send(MotionEvent.ACTION_DOWN, 5000, 1, 1);
        send(MotionEvent.ACTION_UP, 5010, 1, 1);
        UnityActivityPlugin.UnityActivityPlugin_resetAllInput();
        assertEquals(Arrays.asList(), unread());
    }

    @Test
    public void aFullBufferHoldsSizeLessOneAndLosesTheOldest() {
        // Size 4 holds at most three unread samples, as a full ring keeps one slot between write
        // and read.
        start(4);
        send(MotionEvent.ACTION_DOWN, 5000, 1, 1);
        for (int time = 5010; time <= 5040; time += 10) {
            send(MotionEvent.ACTION_MOVE, time, 1, 1);
        }
        // Five samples were written, the down and four moves; only the last three remain, because
        // the down and the 5010 move were overwritten.
        assertEquals(Arrays.asList("0200 100020 00040004", "0200 100030 00040004",
                "0200 100040 00040004"), unread());
    }

    @Test
    public void theTimeBaseStartsAgainOnceTheLastFingerLifts() {
        send(MotionEvent.ACTION_DOWN, 5000, 1, 1);
        send(MotionEvent.ACTION_UP, 5010, 1, 1);
        send(MotionEvent.ACTION_DOWN, 9000, 1, 1);
        // The 9000 down answers 100000 again, not 104000, because no finger was down before it.
        assertEquals(Arrays.asList("0000 100000 00040004", "0100 100010 FFFCFFFC",
                "0000 100000 00040004"), unread());
    }
}
