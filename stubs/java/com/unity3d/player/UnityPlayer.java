// Stand-in for the Unity engine's player, which no registry serves: it holds the running activity
// and logs each message that the engine would hand to a game object.
package com.unity3d.player;

import android.app.Activity;
import android.util.Log;

public class UnityPlayer {
  public static Activity currentActivity;

  public static void UnitySendMessage(String gameObject, String method, String arg) {
    Log.i("Unity", gameObject + "." + method + "(" + arg + ")");
  }
}
