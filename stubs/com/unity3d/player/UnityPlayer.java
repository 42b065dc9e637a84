// Stand-in for Unity's player class. Unity is the host program that loads the plug-in and is not
// rebuilt here: this holds only the two members that btspp uses, so the plug-in builds and runs
// under Robolectric. The plug-in jar leaves it out, since Unity brings its own.
package com.unity3d.player;

import android.app.Activity;
import android.util.Log;

public class UnityPlayer {
    /** The activity Unity runs in; the host sets it before it creates the plug-in. */
    public static Activity currentActivity;

    /** Records each delivery in the log under the tag "UnityPlayer" as "gameObject.method: message". */
    public static void UnitySendMessage(String gameObject, String method, String message) {
        // Unity invokes the method on that game object; this stub only logs.
        Log.i("UnityPlayer", gameObject + "." + method + ": " + message);
    }
}
