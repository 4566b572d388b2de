/*
 * Captures touches from the Unity activity's innermost view and packs each sample into three
 * parallel ring arrays that a caller drains by position. Init stores the activity, sizes the
 * arrays and posts a touch listener onto the UI thread. While input is enabled, that listener
 * turns down, up and move events into addNewEvent calls and tracks which pointers are down. A
 * reader then takes either the live arrays plus the read and write positions through getReadPos,
 * or a locked snapshot through GetAllSamples. Both calls move ReadPos up to WritePos, marking the
 * returned samples as read.
 */
package com.galnevex.unity.input;

import android.app.Activity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.unity3d.player.UnityPlayer;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Singleton that takes raw touches from the activity's view and queues them in a fixed-size ring
 * buffer. All state is static. SINGLETON_LOCK guards instance creation, the buffer, and the
 * tracked pointers and time base, which the UI thread and the engine thread both use.
 */
public final class UnityActivityPlugin {

    private static RelativeLayout mainLayout;
    private static ViewGroup topViewGroup;

    /**
     * Slot count of the ring arrays and their copies. Init overwrites it, and because it is a byte
     * the ring holds at most 127 slots.
     */
    private static byte  BufferSize = 100;

    /**
     * All three arrays share one slot index: types_ids packs action and pointer id, times holds
     * the time relative to baseTime in milliseconds, and xys packs both coordinates.
     */
    private static short[] types_ids;
    private static int[] times;
    private static int[] xys;

    /**
     * Output buffers reused on every call to GetAllSamples and getReadPos, so a caller must finish
     * with one result before asking again.
     */
    private static byte[] copy_retPos;
    private static short[] copy_types_ids;
    private static int[] copy_times;
    private static int[] copy_xys;

    /**
     * Used only as a set of pointer ids that are currently down; every value put here is null.
     */
    private static Map<Integer, List<EventData>> eventDataMap;

    private class EventData {
        public boolean historical;
        public float x, y;
        public float pressure;
    }


    private static Activity unityActivity;




    /**
     * Written by the enable and disable calls and read by the UI-thread listener outside the lock,
     * so volatile makes a change visible to the listener at once.
     */
    private static volatile boolean customInputEnabled = false;
    private static boolean debugLogging = true;

    private static int eventDataMapSize = 0;
	
	private static boolean handleHistoricEvent = true;

    /**
     * The first event after all pointers are up sets baseTime to its time minus safeShift, so
     * relative times start at 100000. For example, an event at 5000000 ms gives baseTime 4900000
     * and a stored time of 100000, small enough to fit the int times array.
     */
    private static long baseTime = 0;
    private static long safeShift = 100000;

    private static final Object SINGLETON_LOCK = new Object();
    private static volatile UnityActivityPlugin instance;

    /**
     * WritePos is the slot of the newest sample and ReadPos the slot just before the oldest unread
     * one. They are equal when nothing is unread, so the unread samples sit in slots ReadPos+1
     * through WritePos, wrapping at BufferSize.
     */
    private static byte WritePos = 0;
    private static byte ReadPos = 0;

    private static boolean bufferOverflow = false;

    public static UnityActivityPlugin UnityActivityPlugin_getInstance32192827() {

        // The volatile field is read once into a local; the lock is taken only while no instance
        // exists, and the second check stops two threads from both creating one.
        UnityActivityPlugin local = instance;
        if (local == null) {

            synchronized (SINGLETON_LOCK) {
                local = instance;		// Value might have been changed while blocked on mutex.
                if (local == null) {
                    instance = local = new UnityActivityPlugin();
                }
            }

        }
        return local;

    }

    private UnityActivityPlugin() {

        super();

    }

    /**
     * Must run before input is enabled and before any sample getter or clear call, because it
     * creates the map and the arrays those use.
     */
    public void UnityActivityPlugin_Init32192828(int buffer_Size) {

        unityActivity = UnityPlayer.currentActivity;

        eventDataMap = new HashMap<Integer, List<EventData>>();




        // Positions are bytes, so the buffer holds at most Byte.MAX_VALUE slots.
        if (buffer_Size > Byte.MAX_VALUE) {
            throw new IllegalArgumentException("buffer_Size arg above " + Byte.MAX_VALUE);
        }
        BufferSize = (byte)buffer_Size;

        UnityActivityPlugin_initBuffers();

            // Views may only be changed on the UI thread, so the listener is posted there, and
            // Init can return before the listener is in place.
            unityActivity.runOnUiThread(new Runnable() {

                @Override
                public void run() {

                    ViewGroup rootView = (ViewGroup) unityActivity.findViewById(android.R.id.content);

                    View topMostView = getLeafView(rootView);
                    topMostView.setOnTouchListener(new View.OnTouchListener() {
                        @Override
                        public boolean onTouch(View v, MotionEvent event) {

                            // Returning false leaves the event unconsumed, so the view handles it
                            // as usual while custom input is off.
                            if (!customInputEnabled) return false;
                            synchronized (SINGLETON_LOCK) {

                                int action = event.getActionMasked();

                                int pointerIndex = event.getActionIndex();
                                int pointerId = event.getPointerId(pointerIndex);


                                long eventTime = event.getEventTime();


                                if (baseTime == 0) {
                                    baseTime = eventTime - safeShift;
                                }

                                eventTime = eventTime - baseTime;

                                switch (action) {

                                    case MotionEvent.ACTION_DOWN:
                                    case MotionEvent.ACTION_POINTER_DOWN:

                                        float x = event.getX(pointerIndex);
                                        float y = event.getY(pointerIndex);
                                        float pressure = event.getPressure(pointerIndex);

                                        eventDataMap.put(pointerId, null);    //to just keep track of which pointers are down.

                                        UnityActivityPlugin_addNewEvent(action, eventTime, pointerId, x, y);

                                        break;


                                    case MotionEvent.ACTION_UP:
                                    case MotionEvent.ACTION_POINTER_UP:

                                        // Up events carry -1,-1 as coordinates, which addNewEvent
                                        // stores as 0xFFFCFFFC. The pointer is then dropped from
                                        // the tracked set.
                                        UnityActivityPlugin_addNewEvent(action, eventTime, pointerId, -1.0f, -1.0f);

                                        eventDataMap.remove(pointerId);

                                        break;

                                    case MotionEvent.ACTION_MOVE:

                                        // Each batched older sample of every tracked pointer is
                                        // added, oldest first, with its time negated so historical
                                        // samples can be told apart by sign.
                                        if (handleHistoricEvent) {
                                            for (int i = 0; i < event.getHistorySize(); i++) {

                                                eventTime = event.getHistoricalEventTime(i) - baseTime;

                                                for (int j = 0; j < event.getPointerCount(); j++) {
                                                    pointerId = event.getPointerId(j);

                                                    // Pointers not in the set are skipped, for example
                                                    // one pressed while input was disabled.
                                                    if (eventDataMap.containsKey(pointerId)) {

                                                        //add ALL history
                                                        x = event.getHistoricalX(j, i);
                                                        y = event.getHistoricalY(j, i);
                                                        pressure = event.getHistoricalPressure(j, i);

                                                        UnityActivityPlugin_addNewEvent(action, -eventTime, pointerId, x, y);

                                                    }
                                                }

                                            /*
                                            add ALL history
                                            Touch event coordinates for the pointer with the provided index
                                            for each of the historical event s that occurred between the previous event and the current one.
                                            At time 0 = beginning of history, 1 = next mostrecent history event, and so on. This is only applicable to ACTION_MOVE events.
                                            Parameters: pointerIndex Raw index of pointer to retrieve. Value may be from 0 (the first pointer that was down) to getPointerCount()-1
                                            historicalIndex Which historical event to return; must be less than getHistorySize()
                                            */
                                            }
                                        }

                                        // After the history, the current position of each tracked
                                        // pointer is added once, stamped with the event's own
                                        // time.
                                        for (int j = 0; j < event.getPointerCount(); j++) {
                                            pointerId = event.getPointerId(j);

                                            if (eventDataMap.containsKey(pointerId)) {

                                                //add CURRENT of move event
                                                x = event.getX(j);
                                                y = event.getY(j);
                                                pressure = event.getPressure(j);

                                                eventTime = event.getEventTime() - baseTime;

                                                UnityActivityPlugin_addNewEvent(action, eventTime, pointerId, x, y);
                                            }
                                        }
                                        break;

                                }


                                // Once no pointer is down, the time base restarts with the next
                                // event.
                                if (eventDataMap.isEmpty()) {
                                    baseTime = 0;
                                }
                            }

                            return true;
                        }


                    });
                }
            });



    }

    public static void UnityActivityPlugin_EnableInput32192829() {
        customInputEnabled = true;
    }

    public static void UnityActivityPlugin_DisableInput32192830() {
        customInputEnabled = false;
        clearInput();
    }

    public static void UnityActivityPlugin_ClearInput32192831() {
        clearInput();
    }

    /**
     * Forgets the tracked pointers and the time base but leaves the ring arrays and positions
     * alone; resetAllInput is what empties the ring.
     */
    static void clearInput() {
        synchronized (SINGLETON_LOCK) {
            eventDataMap.clear();
            baseTime = 0;
        }
    }

    /**
     * Allocates fresh zeroed arrays of BufferSize slots, discarding stored samples, but leaves
     * ReadPos and WritePos unchanged.
     */
    public static void UnityActivityPlugin_initBuffers() {

        types_ids = new short[BufferSize];
        times = new int[BufferSize];
        xys = new int[BufferSize];

        copy_retPos = new byte[2];
        copy_types_ids = new short[BufferSize];
        copy_times = new int[BufferSize];
        copy_xys = new int[BufferSize];


    }

    public static void UnityActivityPlugin_addNewEvent(int action, long time, int id, float x, float y) {

        // Pointer down and up are folded into plain down and up, so the stored action is one of
        // down, up or move and the pointer id tells the fingers apart.
        if (action == MotionEvent.ACTION_POINTER_DOWN) {
            action = MotionEvent.ACTION_DOWN;
        }
        if (action == MotionEvent.ACTION_POINTER_UP) {
            action = MotionEvent.ACTION_UP;
        }


        synchronized (SINGLETON_LOCK) {

            // The position advances before writing. When it lands on ReadPos, the oldest unread
            // sample is dropped by advancing ReadPos too. For example, with BufferSize 4, ReadPos
            // 0 and WritePos 3, WritePos wraps to 0 and ReadPos moves to 1.
            WritePos++;

            if (WritePos >= BufferSize) {
                WritePos = 0;
            }

            if (WritePos == ReadPos)  {
                ReadPos++;

                if (ReadPos >= BufferSize) {
                    ReadPos = 0;
                }

                bufferOverflow = true;
            }




            // The action goes in the high byte and the low 8 bits of the pointer id in the low
            // byte. For example, move (2) with pointer id 3 packs to 0x0203.
            short type_id = (short)((action & 0xFF) << 8);
            type_id = (short)(type_id | (id & 0xFF));
            types_ids[WritePos] = type_id;

            // The long time is cut to int, which keeps values relative to baseTime in range.
            times[WritePos] = (int)time;


            // Coordinates are stored as quarter pixels in 16 bits each, x high and y low. For
            // example, x 10.3 and y 20.0 give 41 and 80, packed as 0x00290050.
            short s_x = (short)Math.round(x * 4);
            short s_y = (short)Math.round(y * 4);

            int xy = (s_x & 0xFFFF) << 16;
            xy = xy | (s_y & 0xFFFF);
            xys[WritePos] = xy;

        }

        if (debugLogging) {
            if (bufferOverflow) {

                bufferOverflow = false;

            }

        }

    }


    /**
     * Returns the ring array itself, not a copy, so its slots keep changing as touches arrive;
     * read it together with the positions from getReadPos.
     */
    public static short[] UnityActivityPlugin_getSamples_Types_IDs32192833() {

        synchronized (SINGLETON_LOCK) {
            return types_ids;
        }

    }

    public static int[] UnityActivityPlugin_getSamples_Times32192834() {

        synchronized (SINGLETON_LOCK) {
            return times;
        }

    }

    public static int[] UnityActivityPlugin_getSamples_XYs32192835() {

        synchronized (SINGLETON_LOCK) {
            return xys;
        }

    }

    /**
     * Returns the old ReadPos and the current WritePos in one array, then marks everything up to
     * WritePos as read.
     */
    public static byte[] UnityActivityPlugin_getReadPos32192832() {

        synchronized (SINGLETON_LOCK) {

            copy_retPos[0] = ReadPos;
            copy_retPos[1] = WritePos;

            ReadPos = WritePos;

        }

        return copy_retPos;
    }

    /**
     * Setting both positions to 0 makes the ring look empty without clearing its contents.
     */
    public static void UnityActivityPlugin_resetAllInput() {
        synchronized (SINGLETON_LOCK) {
            ReadPos = 0;
            WritePos = 0;
        }
    }





    public static Object[] objectSamples = new Object[4];
    /**
     * Unlike the separate getters, this copies the positions and whole arrays under one lock, so
     * they form a consistent snapshot. The same four arrays are refilled and returned on every
     * call.
     */
    public static Object[] GetAllSamples() {

        synchronized (SINGLETON_LOCK) {

            copy_retPos[0] = ReadPos;
            copy_retPos[1] = WritePos;

            ReadPos = WritePos;


            System.arraycopy(types_ids, 0, copy_types_ids, 0, types_ids.length);
            System.arraycopy(times, 0, copy_times, 0, times.length);
            System.arraycopy(xys, 0, copy_xys, 0, xys.length);

        }

        objectSamples[0] = copy_retPos;
        objectSamples[1] = copy_types_ids;
        objectSamples[2] = copy_times;
        objectSamples[3] = copy_xys;
        return objectSamples;

    }




    /**
     * Searches depth-first and returns the first view that is not a ViewGroup, or null when a
     * group has no such descendant.
     */
    private static View getLeafView(View view) {

        if (view instanceof ViewGroup) {
            ViewGroup vg = (ViewGroup) view;

            for (int i = 0; i < vg.getChildCount(); i++) {

                View child = vg.getChildAt(i);
                View leaf = getLeafView(child);

                if (leaf != null) {
                    return leaf;
                }
            }

            return null;
        } else {
            return view;
        }
    }




}
