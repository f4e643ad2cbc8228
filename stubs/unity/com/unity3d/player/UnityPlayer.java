// Stand-in for Unity's com.unity3d.player.UnityPlayer, which only the Unity engine provides.
// It holds the activity that Unity would hand over and writes each message to the Android log
// under the tag "UnityPlayer". Not part of the library's jar.
package com.unity3d.player;

import android.app.Activity;
import android.util.Log;

public class UnityPlayer {
    public static final String TAG = "UnityPlayer";
    public static Activity currentActivity;

    public static void UnitySendMessage(String gameObject, String method, String message) {
        // Logs instead of calling the method on Unity's game object.
        Log.i(TAG, gameObject + "." + method + ": " + message);
    }
}
