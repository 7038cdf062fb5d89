// Stand-in for the Unity engine's player activity, which no registry serves: an Activity that
// makes itself UnityPlayer.currentActivity, as the engine does when the game starts.
package com.unity3d.player;

import android.app.Activity;
import android.os.Bundle;

public class UnityPlayerActivity extends Activity {
  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // No UnityPlayer instance or view is made here, unlike Unity's activity.
    UnityPlayer.currentActivity = this;
  }
}
