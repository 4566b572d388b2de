package com.unity3d.player;

import android.app.Activity;

/**
 * Stand-in for the Unity engine's player class, which a Unity game brings at run time. Only the
 * member the plug-ins read is here: the activity the game runs in, which the host sets.
 */
public class UnityPlayer {
    public static Activity currentActivity;
}
