/*
 * Exercises MixpanelAPIWrapper against a local MixpanelServer. setUp redirects the library's
 * event, people and decide endpoints to that server through manifest meta-data and shortens the
 * flush interval. receive polls one path while advancing Robolectric's clock, because the
 * library's timers run only when that clock moves. find then picks one message out of a received
 * batch. The server is static and created once, so batches left over from earlier tests can still
 * arrive, and receive filters them out by text.
 */
package org.torbezo.mixpanelwrapper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Bundle;
import android.os.Looper;

import com.mixpanel.android.mpmetrics.MixpanelAPI;
import com.mixpanel.server.MixpanelServer;
import com.unity3d.player.UnityPlayer;

import java.io.PrintStream;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.torbezo.UnityBridgeTest;

@RunWith(RobolectricTestRunner.class)
public class MixpanelAPIWrapperTest {
  /**
   * This is the prefix of the meta-data keys that the Mixpanel library reads its configuration
   * from.
   */
  private static final String CONFIG = "com.mixpanel.android.MPConfig.";
  private static MixpanelServer server;

  @Before
  public void setUp() throws Exception {
    if (server == null) {
      server = new MixpanelServer();
    }
    Application app = RuntimeEnvironment.getApplication();
    Bundle meta = new Bundle();
    meta.putString(CONFIG + "EventsEndpoint", server.url("/track"));
    meta.putString(CONFIG + "PeopleEndpoint", server.url("/engage"));
    meta.putString(CONFIG + "DecideEndpoint", server.url("/decide"));
    // A 200 ms flush interval sits just under the 250 ms that letTimePass advances, so each step
    // of the clock can trigger a flush.
    meta.putInt(CONFIG + "FlushInterval", 200);
    // Setting these keys on Robolectric's package info makes them the application meta-data that
    // the library reads.
    shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).applicationInfo.metaData = meta;
    // launch() sets UnityPlayer.currentActivity, which is the context the last test passes to
    // MixpanelAPI.getInstance.
    UnityBridgeTest.launch();
  }

  /** Robolectric's clock moves only when asked, and the library's flush and decide timers run on it. */
  private static void letTimePass() {
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250));
  }

  /** Waits for the latch, which the library counts down on its own threads. */
  private static void await(CountDownLatch latch) throws Exception {
    // Allows up to 100 rounds, each a 100 ms real wait followed by 250 ms of looper time: about 10
    // s of wall clock and 25 s of Robolectric time before giving up.
    for (int i = 0; i < 100 && !latch.await(100, TimeUnit.MILLISECONDS); i++) {
      letTimePass();
    }
    // Fails here, showing the remaining count, if the latch never reached zero.
    assertEquals(0, latch.getCount());
  }

  /** The next batch that reaches path holding text (older ones are skipped). */
  private static String receive(String path, String text) throws Exception {
    for (int i = 0; i < 100; i++) {
      String received = server.take(path, 100);
      // A null batch or one without the text is dropped, and then time moves on so that the
      // library can flush again.
      if (received != null && received.contains(text)) {
        return received;
      }
      letTimePass();
    }
    // After 100 rounds no matching batch arrived.
    throw new AssertionError("nothing with " + text + " reached " + path);
  }

  /** The first message of the batch that has the field. */
  private static JSONObject find(String batch, String field) throws Exception {
    // A batch is a JSON array, and the first message that has the field wins, so a batch with two
    // $set messages yields the earlier one.
    JSONArray messages = new JSONArray(batch);
    for (int i = 0; i < messages.length(); i++) {
      if (messages.getJSONObject(i).has(field)) {
        return messages.getJSONObject(i);
      }
    }
    throw new AssertionError("no " + field + " in " + batch);
  }

  @Test
  public void tracksEventsWithIdentityTimingAndSuperProperties() throws Exception {
    MixpanelAPIWrapper.Initialize("token-1");
    MixpanelAPIWrapper.Identify("player-1");
    MixpanelAPIWrapper.SetSuperProperties("{\"tier\":\"gold\"}");
    // The Once variant keeps tier from the earlier call and only adds lang, as the gold and en
    // checks show.
    MixpanelAPIWrapper.SetSuperPropertiesOnce("{\"tier\":\"silver\",\"lang\":\"en\"}");
    // Calling TimeEvent before Track makes the tracked event carry $duration.
    MixpanelAPIWrapper.TimeEvent("Level");
    MixpanelAPIWrapper.Track("Level", "{\"n\":1}");

    // Matching the quoted name keeps other event batches out; the message with an "event" field
    // then supplies the properties.
    JSONObject properties = find(receive("/track", "\"Level\""), "event").getJSONObject("properties");
    assertEquals(1, properties.getInt("n"));
    assertEquals("player-1", properties.getString("distinct_id"));
    assertTrue(properties.has("$duration"));
    assertEquals("gold", properties.getString("tier"));
    assertEquals("en", properties.getString("lang"));
  }

  @Test
  public void updatesThePeopleProfile() throws Exception {
    MixpanelAPIWrapper.Initialize("token-1");
    MixpanelAPIWrapper.Identify("player-2");
    MixpanelAPIWrapper.SetPeopleProperties("{\"name\":\"Ann\"}");
    MixpanelAPIWrapper.SetPeoplePropertiesOnce("{\"first_level\":3}");
    MixpanelAPIWrapper.Increment("coins", 5);
    MixpanelAPIWrapper.TrackCharge(2.5);

    // Waits for the batch that holds the charge, the last update; the checks below expect the
    // $set, $set_once and $add messages in that same batch.
    String batch = receive("/engage", "$transactions");
    assertEquals("player-2", find(batch, "$set").getString("$distinct_id"));
    assertEquals("Ann", find(batch, "$set").getJSONObject("$set").getString("name"));
    assertEquals(3, find(batch, "$set_once").getJSONObject("$set_once").getInt("first_level"));
    assertEquals(5, find(batch, "$add").getJSONObject("$add").getInt("coins"));
    JSONObject charge = find(batch, "$append").getJSONObject("$append").getJSONObject("$transactions");
    // A delta of 0 requires exactly 2.5.
    assertEquals(2.5, charge.getDouble("$amount"), 0);
  }

  @Test
  public void malformedJsonSendsNothingAndCallsBeforeInitializeThrow() throws Exception {
    // Clears the wrapper's private static mixpanel field by reflection, so the before-Initialize
    // case is tested even after other tests have initialised it.
    Field instance = MixpanelAPIWrapper.class.getDeclaredField("mixpanel");
    instance.setAccessible(true);
    instance.set(null, null);
    // The wrapper throws NullPointerException with its own message rather than sending anything.
    NullPointerException e = assertThrows(NullPointerException.class, () -> MixpanelAPIWrapper.Track("Early", "{}"));
    assertEquals("Mixpanel not initialized!", e.getMessage());

    MixpanelAPIWrapper.Initialize("token-1");
    // Malformed JSON is logged under the wrapper's tag and the call is dropped, while the valid
    // After event that follows still goes out.
    MixpanelAPIWrapper.Track("Broken", "{n:");
    MixpanelAPIWrapper.SetSuperProperties("not json");
    MixpanelAPIWrapper.Track("After", "{}");
    // Index 0 is the Track failure, logged before the SetSuperProperties one.
    assertEquals("Unable to parse json string {n:", ShadowLog.getLogsForTag("MixpanelAPIWrapper").get(0).msg);
    String batch = receive("/track", "\"After\"");
    assertFalse(batch.contains("Broken"));
    // The unparsable super properties leave no trace on later events.
    assertFalse(find(batch, "event").getJSONObject("properties").has("not json"));
  }

  @Test
  public void experimentsTweakValuesAndTellUnityOnce() throws Exception {
    List<String> unity = new CopyOnWriteArrayList<>();
    // On Android an exception that a thread leaves uncaught ends the app.
    List<Throwable> crashes = new CopyOnWriteArrayList<>();
    Thread.setDefaultUncaughtExceptionHandler((thread, e) -> crashes.add(e));
    CountDownLatch told = new CountDownLatch(1);
    // Records each Unity line as it is printed, from any thread. substring(9) drops the
    // 9-character "I/Unity: " prefix, and told counts down when OnTweaks arrives.
    ShadowLog.stream = new PrintStream(System.out) {
      @Override
      public void println(String line) {
        if (line.startsWith("I/Unity: ")) {
          unity.add(line.substring(9));
        }
        if (line.contains("Game/AB.OnTweaks()")) {
          told.countDown();
        }
      }
    };
    // Before any variants are known, the tweak returns the default it is passed, 7.
    assertEquals(7, MixpanelAPIWrapper.Tweak_TestGroup(7));
    // Before joining, the name tweak has no value, so Unity receives Game/AB.OnName().
    MixpanelAPIWrapper.Tweak_TestName("Game/AB", "OnName");
    MixpanelAPIWrapper.Initialize("token-ab");
    CountDownLatch decided = new CountDownLatch(1);
    // getInstance returns the instance already made for this token, so this listener hears the
    // decide response that the wrapper's instance receives.
    MixpanelAPI.getInstance(UnityPlayer.currentActivity, "token-ab").getPeople()
        .addOnMixpanelUpdatesReceivedListener(decided::countDown);
    MixpanelAPIWrapper.Identify("player-3");
    // The test waits until Identify's decide response has arrived, so the variants are loaded
    // before the join.
    await(decided);

    // Joining applies the variants and sends OnTweaks to Game/AB.
    MixpanelAPIWrapper.JoinExperimentsWithCallback("Game/AB", "OnTweaks");
    await(told);
    // The server's variant sets the group to 2 in place of the default 7.
    assertEquals(2, MixpanelAPIWrapper.Tweak_TestGroup(7));
    MixpanelAPIWrapper.Tweak_TestName("Game/AB", "OnName");
    // Gives the OnName message time to reach the log before the stream is reset.
    letTimePass();
    // Puts back the log stream and the uncaught-exception handler so that later tests are not
    // affected by them.
    ShadowLog.stream = null;
    Thread.setDefaultUncaughtExceptionHandler(null);
    // OnTweaks appears once, between the OnName reported before the join and the one reported
    // after it.
    assertEquals(List.of("Game/AB.OnName()", "Game/AB.OnTweaks()", "Game/AB.OnName(Blue)"), unity);
    assertEquals(List.of(), crashes);
  }
}
