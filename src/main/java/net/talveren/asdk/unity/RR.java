/*
 * Looks up a named XML resource in the current Unity activity's package.
 */
package net.talveren.asdk.unity;

import android.app.Activity;

import com.unity3d.player.UnityPlayer;

/**
 * Resource ids of the running game, looked up by name: a plug-in can't see the game's R.
 */
public class RR {
    public static int xml(String name) {
        Activity activity = UnityPlayer.currentActivity;
        // getIdentifier returns 0 when no such resource exists; currentActivity must be set or
        // this throws.
        return activity.getResources().getIdentifier(name, "xml", activity.getPackageName());
    }
}
