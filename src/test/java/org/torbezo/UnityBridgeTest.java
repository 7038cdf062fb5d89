/*
 * Checks the Java side that the Unity game calls. Launching Chef2Activity must make it
 * UnityPlayer.currentActivity. Utility callbacks and Logger lines must reach UnityPlayer only for
 * registered game objects and only while enabled. App facts, resource lookups, string joining and
 * NanoIdentifier must come from Robolectric's manifest, resources and settings. Messages to game
 * objects are read back from Robolectric's log under the tag "Unity". unityMessages and launch are
 * public so that the other test classes share them. Robolectric clears its log between tests, so
 * the index-based checks count only the current test's messages.
 */
package org.torbezo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.provider.Settings;

import com.unity3d.player.UnityPlayer;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.torbezo.nanoidentifier.NanoIdentifier;

@RunWith(RobolectricTestRunner.class)
public class UnityBridgeTest {
  /** What the Unity stand-in handed to game objects, as "object.method(arg)". */
  public static List<String> unityMessages() {
    List<String> messages = new ArrayList<>();
    for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Unity")) {
      messages.add(item.msg);
    }
    return messages;
  }

  public static Activity launch() {
    // setup() takes the activity through create, start, postCreate, resume and visible, so
    // whatever onCreate sets up is in place when the caller continues.
    return Robolectric.buildActivity(Chef2Activity.class).setup().get();
  }

  @Test
  public void launchedActivityIsUnitysCurrentActivity() {
    assertSame(launch(), UnityPlayer.currentActivity);
  }

  @Test
  public void callbacksReachOnlyRegisteredGameObjects() {
    Utility.setupCallback("cb", "Game/Root");
    Utility.PerformCallback("cb", "OnDone", "yes");
    // Neither an unknown key nor a null key reaches Unity or throws, which is why the expected
    // list below holds only two entries.
    Utility.PerformCallback("never-registered", "OnDone", "no");
    Utility.PerformCallback(null, "OnDone", "no");
    // Registering the same key again replaces its game object, so the next callback goes to
    // Game/Other.
    Utility.setupCallback("cb", "Game/Other");
    Utility.PerformCallback("cb", "OnDone", "again");
    assertEquals(List.of("Game/Root.OnDone(yes)", "Game/Other.OnDone(again)"), unityMessages());
  }

  @Test
  public void loggerSendsOnlyWhenEnabled() {
    // With sending off, even the confirmation line that SetupLogger sends is dropped.
    Logger.SetupLogger("Game/Log", "OnLog", false);
    Logger.Test();
    assertEquals(List.of(), unityMessages());

    Logger.SetupLogger("Game/Log", "OnLog", true);
    Logger.Test();
    Logger.LogException(new IllegalStateException("boom"), "save");
    List<String> messages = unityMessages();
    // Index 0 is the confirmation that SetupLogger sends once enabled, ahead of the line from
    // Test.
    assertEquals("Game/Log.OnLog(Logger Succesfully setup.)", messages.get(0));
    assertEquals("Game/Log.OnLog(This is a Logger test.)", messages.get(1));
    assertTrue(messages.get(2).startsWith("Game/Log.OnLog(EXCEPTION (save) java.lang.IllegalStateException: boom"));
    // Turns the logger off again so that its settings do not reach tests that run after this one.
    Logger.SetupLogger("", "", false);
  }

  @Test
  public void appFactsComeFromTheManifestAndResources() {
    Activity activity = launch();
    // These are the test build's manifest values: versionCode 1, versionName "1.0" and package
    // org.torbezo.cheftown2.
    assertEquals(1, Utility.getAppVersionCode());
    assertEquals("1.0", Utility.getAppVersionName());
    assertEquals("org.torbezo.cheftown2", Utility.getPackageName());
    assertNotEquals(0, Utility.getLayoutResource(activity, "downloading"));
    assertNotEquals(0, Utility.getIdResource(activity, "pauseButton"));
    assertEquals("Pause", activity.getString(Utility.getStringResource(activity, "text_button_pause")));
    // An unknown resource name gives 0 rather than an exception.
    assertEquals(0, Utility.getStringResource(activity, "no_such_string"));
  }

  @Test
  public void joinStrings() {
    // With no parts the result is empty, and a single part gets no separator.
    assertEquals("", Utility.JoinStrings(","));
    assertEquals("a", Utility.JoinStrings(",", "a"));
    assertEquals("a,b,c", Utility.JoinStrings(",", "a", "b", "c"));
  }

  @Test
  public void udidIsTheDevicesAndroidId() {
    Activity activity = launch();
    // Writes a known ANDROID_ID into Robolectric's settings store and expects getUDID to return it
    // unchanged.
    Settings.Secure.putString(activity.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3");
    assertEquals("a1b2c3", NanoIdentifier.getUDID());
  }
}
