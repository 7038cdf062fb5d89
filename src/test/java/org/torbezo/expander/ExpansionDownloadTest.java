/*
 * Drives ExpansionDownloadActivity, ExpansionDownloaderService and the alarm receiver under
 * Robolectric, with the main OBB file present or absent in the app's OBB folder. When the file is
 * present, the activity reports OBBReady to the game object registered under its callback key and
 * then finishes. When the file is missing, the activity starts and binds the service, whose
 * licence check is refused, and the download screen must show the refusal and offer its retry,
 * Wi-Fi and cellular controls. The OBB file is shared state: putMainFile creates it and
 * removeMainFile deletes it after every test. The count of "SEM" log lines tracks how many licence
 * checks the service has run.
 */
package org.torbezo.expander;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.widget.TextView;

import com.google.android.vending.expansion.downloader.IDownloaderClient;
import com.google.android.vending.expansion.downloader.IDownloaderService;

import java.io.File;
import java.util.List;
import java.util.Vector;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.torbezo.Utility;
import org.torbezo.UnityBridgeTest;

@RunWith(RobolectricTestRunner.class)
public class ExpansionDownloadTest {
  /**
   * This is the name that startDownloadServiceIfRequired looks for:
   * main.<versionCode>.<package>.obb, with the manifest's versionCode of 1.
   */
  private static final String MAIN_FILE = "main.1.org.torbezo.cheftown2.obb";
  private Application app;

  @Before
  public void setUp() {
    app = RuntimeEnvironment.getApplication();
    ShadowEnvironment.addExternalDir("external");
    // Launching the game activity first sets UnityPlayer.currentActivity before the download
    // activity runs.
    UnityBridgeTest.launch();
    // Messages that the download activity sends under this key go to Game/Loader, as
    // fileThereTellsUnityAndCloses expects.
    Utility.setupCallback("org.torbezo.expansion.ExpansionDownloadActivity", "Game/Loader");
  }

  @After
  public void removeMainFile() {
    // Removes the file so that a test which creates it does not make a later test see the file as
    // present.
    new File(app.getObbDir(), MAIN_FILE).delete();
  }

  private void putMainFile() throws Exception {
    app.getObbDir().mkdirs();
    // createNewFile returns false when the file already exists, so this also shows that the
    // previous cleanup ran.
    assertTrue(new File(app.getObbDir(), MAIN_FILE).createNewFile());
  }

  private static void idle() {
    // Runs the tasks queued on Robolectric's main looper, such as service messages and broadcasts,
    // which otherwise wait.
    shadowOf(Looper.getMainLooper()).idle();
  }

  private int failures() {
    // The tests expect one "SEM" log entry for each refused licence check, so this count is the
    // number of checks run so far.
    return ShadowLog.getLogsForTag("SEM").size();
  }

  @Test
  public void fileThereTellsUnityAndCloses() throws Exception {
    putMainFile();
    ExpansionDownloadActivity activity = Robolectric.buildActivity(ExpansionDownloadActivity.class).setup().get();
    // With the file present, the activity finishes at once and no service is started.
    assertTrue(activity.isFinishing());
    assertEquals(List.of("Game/Loader.OBBReady(ready)"), UnityBridgeTest.unityMessages());
    assertNull(shadowOf(app).getNextStartedService());
  }

  @Test
  public void fileMissingShowsTheDownloadScreenAndTheLicenceRefusal() {
    // Robolectric does not create a service when bindService is called, so the test builds the
    // service itself and registers its binder for the bind Intent.
    ExpansionDownloaderService service = Robolectric.buildService(ExpansionDownloaderService.class).create().get();
    ComponentName name = new ComponentName(app, ExpansionDownloaderService.class);
    shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
        new Intent(app, ExpansionDownloaderService.class), name, service.onBind(null));

    ExpansionDownloadActivity activity = Robolectric.buildActivity(ExpansionDownloadActivity.class).setup().get();
    // Robolectric only records startService calls, so the test delivers the recorded start command
    // to the service by hand.
    Intent started = shadowOf(app).getNextStartedService();
    assertEquals(name, started.getComponent());
    service.onStartCommand(started, 0, 1);
    // Runs the messages the service posted, so the licence refusal reaches the activity's
    // callbacks.
    idle();

    TextView status = activity.findViewById(Utility.getIdResource(activity, "statusText"));
    TextView paragraph = activity.findViewById(Utility.getIdResource(activity, "textPausedParagraph1"));
    TextView pause = activity.findViewById(Utility.getIdResource(activity, "pauseButton"));
    View cellular = activity.findViewById(Utility.getIdResource(activity, "approveCellular"));
    // The refusal fills the status and paragraph texts, shows the cellular panel and turns the
    // pause button into Retry.
    assertEquals("Download failed because you may not have purchased this app", status.getText().toString());
    assertEquals(activity.getString(Utility.getStringResource(activity, "text_download_error")), paragraph.getText().toString());
    assertEquals(View.VISIBLE, cellular.getVisibility());
    assertEquals("Retry", pause.getText().toString());
    assertEquals(1, failures());

    // Pressing Retry makes the service run its licence check again, and the check is refused
    // again, so the count rises to 2.
    pause.performClick();
    idle();
    assertEquals(2, failures());

    activity.findViewById(Utility.getIdResource(activity, "wifiSettingsButton")).performClick();
    assertEquals(Settings.ACTION_WIFI_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());

    // Allowing cellular hides the panel, stores FLAGS_DOWNLOAD_OVER_CELLULAR in the "downloader"
    // preferences and triggers a third check.
    activity.findViewById(Utility.getIdResource(activity, "resumeOverCellular")).performClick();
    assertEquals(View.GONE, cellular.getVisibility());
    idle();
    assertEquals(IDownloaderService.FLAGS_DOWNLOAD_OVER_CELLULAR,
        app.getSharedPreferences("downloader", 0).getInt("flags", 0));
    assertEquals(3, failures());

    // Calling the callback directly shows that the button label follows the state: paused by
    // request offers Resume.
    activity.onDownloadStateChanged(IDownloaderClient.STATE_PAUSED_BY_REQUEST);
    assertEquals("Resume", pause.getText().toString());
  }

  @Test
  public void expansionFileNamesAndFolderListing() throws Exception {
    assertEquals(MAIN_FILE, ExpansionDownloadActivity.getExpansionFileName(true));
    // Both names use versionCode 1 and the package, and they differ only in their main or patch
    // prefix.
    assertEquals("patch.1.org.torbezo.cheftown2.obb", ExpansionDownloadActivity.getExpansionFileName(false));

    File dir = app.getDir("listing", 0);
    new File(dir, "sub").mkdir();
    new File(dir, "file.txt").createNewFile();
    Vector<String> found = new Vector<>();
    // listf adds directories by absolute path and skips plain files, so the folder with one
    // subfolder and one file yields only the subfolder.
    ExpansionDownloadActivity.listf(dir.getPath(), found);
    assertEquals(List.of(new File(dir, "sub").getAbsolutePath()), found);
  }

  @Test
  public void alarmRestartsTheServiceOnlyWhileTheFileIsMissing() throws Exception {
    app.sendBroadcast(new Intent(app, ExpansionAlarmReciever.class));
    // The broadcast is delivered on the main looper, so idle() is what makes the receiver run.
    idle();
    assertEquals(new ComponentName(app, ExpansionDownloaderService.class), shadowOf(app).getNextStartedService().getComponent());

    putMainFile();
    app.sendBroadcast(new Intent(app, ExpansionAlarmReciever.class));
    idle();
    // Once the file exists, the same alarm starts nothing.
    assertNull(shadowOf(app).getNextStartedService());
  }
}
