/*
 * Runs the start-up path once under Robolectric and prints Android log output, including the
 * messages the logger sends to Unity, to standard output.
 */
package org.torbezo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

/**
 * The start: Android launches the game's activity, then the Unity script sets up the logger and
 * logs through it. Run with: mvn -B test -Dtest=StartExample
 */
@RunWith(RobolectricTestRunner.class)
public class StartExample {
  @Test
  public void start() {
    // This is set before the activity starts, so the activity's own log lines are printed too.
    ShadowLog.stream = System.out;
    Robolectric.buildActivity(Chef2Activity.class).setup();
    Logger.SetupLogger("GameRoot/Log", "OnLog", true);
    Logger.Test();
  }
}
