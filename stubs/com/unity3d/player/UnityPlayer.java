package com.unity3d.player;

import android.app.Activity;
import android.util.Log;

/**
 * Stand-in for the Unity engine, which loads the plug-in: the activity that Unity runs in, and
 * UnitySendMessage, which logs each message under the tag "Unity" as "GameObject.Method message".
 */
public class UnityPlayer {
    public static Activity currentActivity;

    public static void UnitySendMessage(String gameObject, String method, String message) {
        // Only logs; Unity calls the GameObject's method instead.
        Log.i("Unity", gameObject + "." + method + " " + message);
    }
}
