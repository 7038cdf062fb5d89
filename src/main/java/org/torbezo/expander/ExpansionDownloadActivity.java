/*
 * Runs the expansion-file download screen on top of the Google Play downloader library. onCreate
 * asks the library to start its download service; if one starts, the UI is built from named
 * resources, and otherwise Unity is told through a Utility callback that the file is ready and the
 * screen closes. While the screen is shown, onResume binds through a client stub and onStop
 * unbinds. The service proxy from onServiceConnected drives the pause, resume and cellular
 * buttons. Library callbacks feed progress and state changes into the views, and the completed
 * state ends the screen the same way as the no-download path.
 */
package org.torbezo.expander;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Messenger;
import android.provider.Settings;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.android.vending.expansion.downloader.DownloadProgressInfo;
import com.google.android.vending.expansion.downloader.DownloaderClientMarshaller;
import com.google.android.vending.expansion.downloader.DownloaderServiceMarshaller;
import com.google.android.vending.expansion.downloader.Helpers;
import com.google.android.vending.expansion.downloader.IDownloaderClient;
import com.google.android.vending.expansion.downloader.IDownloaderService;
import com.google.android.vending.expansion.downloader.IStub;

import java.io.File;
import java.util.Vector;

import org.torbezo.Chef2Activity;
import org.torbezo.Utility;

/**
 * This is the screen that is shown when an OBB file needs to be downloaded. It
 * shows the progress bar as well as a textual indication of the amount of file
 * downloaded and the total size of the file. It also progress bar shows estimated
 * download speed and time remaining for the file download.
 */
public class ExpansionDownloadActivity extends Activity implements IDownloaderClient {
  /**
   * Callback id that OBBReady sends under; Unity receives the message only if setupCallback
   * registered this exact string.
   */
  private static String sClassName = "org.torbezo.expansion.ExpansionDownloadActivity";
  private ProgressBar mPB;

  private TextView mStatusText;
  private TextView mProgressFraction;
  private TextView mProgressPercent;
  private TextView mAverageSpeed;
  private TextView mTimeRemaining;
  private View mDashboard;
  private View mCellMessage;

  private Button mPauseButton;
  private Button mWiFiSettingsButton;
  private TextView mPausedParagraph1;
  private TextView mPausedParagraph2;
  private LinearLayout mButtonRow;

  /**
   * Mirrors the pause button's label; the button reads this flag to choose between a pause request
   * and a continue request.
   */
  private boolean mStatePaused;
  /**
   * Last state shown in the status text; setState skips repeats of it.
   */
  private int mState;

  /**
   * Proxy to the download service. It is null until onServiceConnected and is cleared again on
   * disconnect, so button clicks in between are ignored.
   */
  private IDownloaderService mRemoteService;

  /**
   * Created only in initializeDownloadUI; while it is null, connecting and disconnecting do
   * nothing.
   */
  private IStub mDownloaderClientStub;
  private boolean mNeedExpansions;
  /**
   * Parallel arrays: entry i tells whether file i is the main or the patch file and gives its
   * expected size.
   */
  private boolean[] mXAPKIsMain;
  private int[] mXAPKSize;

  /**
   * Tells Unity the OBB is ready and closes this screen.
   */
  private void Done() {
    // Notifies Unity first, then closes the screen; both the completed state and the no-download
    // path in onCreate end here.
    OBBReady(); // Update Unity.
    finish();
  }

  /**
   * Perform callback to Unity telling it that it is safe to navigate.
   */
  public static void OBBReady() {
    Utility.PerformCallback(sClassName, "OBBReady", "ready");
  }

  /**
   * Returns the name of an expansion file for the current app version.
   * @param mainFile True to return the main file for this package; false to
   * return the patch file.
   */
  public static String getExpansionFileName(boolean mainFile) {
    // Example: main file, version code 7, package com.example.game gives
    // "main.7.com.example.game.obb"; without package info the name becomes "main.0..obb".
    return (mainFile ? "main." : "patch.") + Utility.getAppVersionCode()
           + "." + Utility.getPackageName() + ".obb";
  }

  /**
   * Adds the paths of all entries in a directory that are not plain files.
   * @param directory The directory to start searching from.
   */
  public static void listf(String directory, Vector<String> files) {
    File dir = new File(directory);
    // get all the files from a directory
    File[] currentDirFiles = dir.listFiles();

    // Not recursive: nested entries are not visited, and found paths are appended to the caller's
    // vector without clearing it.
    for (File file : currentDirFiles) {
      if (!file.isFile()) {
        files.add(file.getAbsolutePath());
      }
    }
  }

  private void initializeDownloadUI() {
    // The stub must exist before onResume calls connectWithDownloader, which does nothing while it
    // is null.
    mDownloaderClientStub = DownloaderClientMarshaller.CreateStub(this, ExpansionDownloaderService.class);
    // Views are looked up by resource name, so the downloading layout must define every id used
    // below; a missing id makes findViewById return null.
    setContentView(Utility.getLayoutResource(this, "downloading"));

    mPB = (ProgressBar) findViewById(Utility.getIdResource(this, "progressBar"));
    mStatusText = (TextView) findViewById(Utility.getIdResource(this, "statusText"));
    mProgressFraction = (TextView) findViewById(Utility.getIdResource(this, "progressAsFraction"));
    mProgressPercent = (TextView) findViewById(Utility.getIdResource(this, "progressAsPercentage"));
    mAverageSpeed = (TextView) findViewById(Utility.getIdResource(this, "progressAverageSpeed"));
    mTimeRemaining = (TextView) findViewById(Utility.getIdResource(this, "progressTimeRemaining"));
    mDashboard = findViewById(Utility.getIdResource(this, "downloaderDashboard"));
    mCellMessage = findViewById(Utility.getIdResource(this, "approveCellular"));
    mPauseButton = (Button) findViewById(Utility.getIdResource(this, "pauseButton"));
    mWiFiSettingsButton = (Button) findViewById(Utility.getIdResource(this, "wifiSettingsButton"));

    mPausedParagraph1 = (TextView) findViewById(Utility.getIdResource(this, "textPausedParagraph1"));
    mPausedParagraph2 = (TextView) findViewById(Utility.getIdResource(this, "textPausedParagraph2"));
    mButtonRow = (LinearLayout) findViewById(Utility.getIdResource(this, "buttonRow"));

    mPauseButton.setOnClickListener(new View.OnClickListener() {
      public void onClick(View view) {
        // Clicks that come before the service proxy exists are ignored. Otherwise the request
        // follows the current flag, and then the label flips.
        if (mRemoteService != null) {
          if (mStatePaused) {
            mRemoteService.requestContinueDownload();
          } else {
            mRemoteService.requestPauseDownload();
          }
          setButtonPausedState(!mStatePaused);
        }
      }
    });

    mWiFiSettingsButton.setOnClickListener(new View.OnClickListener() {
      public void onClick(View view) {
        startActivity(new Intent(Settings.ACTION_WIFI_SETTINGS));
      }
    });

    Button resumeOnCell = (Button) findViewById(Utility.getIdResource(this, "resumeOverCellular"));
    resumeOnCell.setOnClickListener(new View.OnClickListener() {
      public void onClick(View view) {
        if (mRemoteService != null) {
          // Allows downloading over mobile data first, then resumes the download and hides the
          // cellular prompt.
          mRemoteService.setDownloadFlags(IDownloaderService.FLAGS_DOWNLOAD_OVER_CELLULAR);
          mRemoteService.requestContinueDownload();
          mCellMessage.setVisibility(View.GONE);
        }
      }
    });
  }

  private void setButtonPausedState(boolean paused) {
    mStatePaused = paused;
    // Paused shows the resume label, and running shows the pause label.
    int stringResourceID = paused ? Utility.getStringResource(this, "text_button_resume")
                                  : Utility.getStringResource(this, "text_button_pause");
    mPauseButton.setText(stringResourceID);
  }

  private void setState(int newState) {
    // Unchanged states leave the status text alone.
    if (mState != newState) {
      mState = newState;
      mStatusText.setText(Helpers.getDownloaderStringResourceIDFromState(newState));
    }
  }

  public void connectWithDownloader() {
    if (null != mDownloaderClientStub) {
      mDownloaderClientStub.connect(this);
    }
  }

  public void disconnectFromDownloader() {
    if (null != mDownloaderClientStub) {
      // Cleared before disconnecting so the next onServiceConnected builds a fresh proxy instead
      // of keeping the old one.
      mRemoteService = null;
      mDownloaderClientStub.disconnect(this);
    }
  }

  /**
   * Returns whether the given expansion files have been delivered.
   */
  boolean expansionFilesDelivered() {
    // Returns true when no expansion is needed; otherwise the first file that is missing or has
    // the wrong size returns false.
    if ( mNeedExpansions ) {
      for (int i = 0; i < mXAPKIsMain.length; i++) {
        boolean mainFile = mXAPKIsMain[i];
        int fileSize = mXAPKSize[i];
        String fileName = getExpansionFileName(mainFile);
        if ( !Helpers.doesFileExist(this, fileName, fileSize, false) ) {
          return false;
        }
      }
      return true;
    }

    return true;
  }

  /**
   * Called when the activity is first created; we wouldn't create a layout in the case
   * where we have the file and are moving to another activity without downloading.
   */
  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    requestWindowFeature(Window.FEATURE_NO_TITLE);
    // The same value serves as both the need flag and the expected size of the main file.
    mNeedExpansions = Utility.getOBBSize() > 0;

    // Only a single main expansion file is expected.
    mXAPKIsMain = new boolean[1];
    mXAPKIsMain[0] = true;
    mXAPKSize = new int[1];
    mXAPKSize[0] = Utility.getOBBSize();

    try {
       // Relaunch intent for the download notification: it reopens Chef2Activity as a launcher
       // entry and clears activities above it.
       Intent launchIntent = new Intent(this, Chef2Activity.class);
       launchIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                             | Intent.FLAG_ACTIVITY_CLEAR_TOP);
       launchIntent.setAction(Intent.ACTION_MAIN);
       launchIntent.addCategory(Intent.CATEGORY_LAUNCHER);

       // FLAG_UPDATE_CURRENT replaces the extras of an existing matching pending intent rather
       // than creating another one.
       PendingIntent notifierIntent = PendingIntent.getActivity(this, 0, launchIntent, PendingIntent.FLAG_UPDATE_CURRENT);
       int startResult = DownloaderClientMarshaller.startDownloadServiceIfRequired(this, notifierIntent, ExpansionDownloaderService.class);
       // Zero means the library started nothing, so this screen is not needed. Nonzero means the
       // service started and the UI must be shown.
       if (0 != startResult) {
         initializeDownloadUI();
         return;
       }
       // After finishing, control falls through to Done, so Unity still gets the ready callback; a
       // failed package lookup ends the same way.
       finish();
     } catch (PackageManager.NameNotFoundException e) {
       ;
     }
     Done();
  }

  @Override
  public void onDownloadProgress(DownloadProgressInfo progress) {
    mAverageSpeed.setText(getString(Utility.getStringResource(this, "kilobytes_per_second"),
                          Helpers.getSpeedString(progress.mCurrentSpeed)));
    mTimeRemaining.setText(getString(Utility.getStringResource(this, "time_remaining"),
                           Helpers.getTimeRemaining(progress.mTimeRemaining)));

    // Byte counts are shifted right by 8 (divided by 256) so they fit the int progress bar;
    // 1,000,000,000 bytes become a max of 3,906,250.
    mPB.setMax((int) (progress.mOverallTotal >> 8));
    mPB.setProgress((int) (progress.mOverallProgress >> 8));
    // Integer percent computed from byte counts: 250 of 1,000 gives 25%.
    mProgressPercent.setText(Long.toString(progress.mOverallProgress
                             * 100 / progress.mOverallTotal) + "%");
    mProgressFraction.setText(Helpers.getDownloadProgressString
                              (progress.mOverallProgress,
                               progress.mOverallTotal));
  }

  @Override
  public void onDownloadStateChanged(int newState) {
    // The status text is updated before the switch, including for the completed state.
    setState(newState);
    boolean showDashboard = true;
    boolean showCellMessage = false;
    boolean paused;
    boolean indeterminate;
    int stringError = 0;
    // Each case sets the paused flag and the spinner mode. showDashboard starts true, and only the
    // two cellular-permission states hide it.
    switch (newState) {
      case IDownloaderClient.STATE_IDLE:
        paused = false;
        indeterminate = true;
        break;
      case IDownloaderClient.STATE_CONNECTING:
      case IDownloaderClient.STATE_FETCHING_URL:
        paused = false;
        indeterminate = true;
        break;
      case IDownloaderClient.STATE_DOWNLOADING:
        paused = false;
        showDashboard = true;
        indeterminate = false;
        break;
      case IDownloaderClient.STATE_FAILED_CANCELED:
      case IDownloaderClient.STATE_FAILED:
      case IDownloaderClient.STATE_FAILED_FETCHING_URL:
      // Failure states set an error text, and the code below uses it to turn the cellular panel
      // into an error panel.
      case IDownloaderClient.STATE_FAILED_UNLICENSED:
        paused = true;
        indeterminate = false;
        stringError = Utility.getStringResource(this, "text_download_error");
        Log.e("SEM", "Failed: " + newState);
        break;
      case IDownloaderClient.STATE_PAUSED_NEED_CELLULAR_PERMISSION:
      case IDownloaderClient.STATE_PAUSED_WIFI_DISABLED_NEED_CELLULAR_PERMISSION:
        showDashboard = false;
        paused = true;
        indeterminate = false;
        showCellMessage = true;
        break;
      case IDownloaderClient.STATE_PAUSED_BY_REQUEST:
        paused = true;
        indeterminate = false;
        break;
      case IDownloaderClient.STATE_PAUSED_ROAMING:
      case IDownloaderClient.STATE_PAUSED_SDCARD_UNAVAILABLE:
        paused = true;
        indeterminate = false;
        break;
      case IDownloaderClient.STATE_COMPLETED:
        // Returns at once because Done closes the screen and no views need updating.
        Done();
        return;
      default:
        paused = true;
        indeterminate = true;
        showDashboard = true;
    }
    int newDashboardVisibility = showDashboard ? View.VISIBLE : View.GONE;
    // Visibility is only set when it changes.
    if (mDashboard.getVisibility() != newDashboardVisibility) {
      mDashboard.setVisibility(newDashboardVisibility);
    }
    int cellMessageVisibility = showCellMessage ? View.VISIBLE : View.GONE;
    if (mCellMessage.getVisibility() != cellMessageVisibility) {
      mCellMessage.setVisibility(cellMessageVisibility);
    }
    // Runs before the error branch so that branch can overwrite the label with the retry text.
    setButtonPausedState(paused);
    if (stringError != 0) {
      // Error layout: the message panel shows the error text, and the button row and second
      // paragraph are hidden. Failures leave the state paused, so pressing the main button
      // requests continue and acts as a retry.
      mCellMessage.setVisibility(View.VISIBLE);
      mButtonRow.setVisibility(View.GONE);
      mPausedParagraph2.setVisibility(View.GONE);
      mPausedParagraph1.setText(stringError);
      mPauseButton.setText(Utility.getStringResource(this, "text_button_retry"));
    }
    else if (mButtonRow.getVisibility() == View.GONE) {
      mButtonRow.setVisibility(View.VISIBLE);
      mPausedParagraph2.setVisibility(View.VISIBLE);
      mPausedParagraph1.setText(Utility.getStringResource(this, "text_paused_cellular"));
    }
    // Spinner mode for idle, connecting, URL-fetching and unknown states; determinate otherwise.
    mPB.setIndeterminate(indeterminate);
  }

  @Override
  public void onResume() {
    // Binds on every resume, paired with the unbind in onStop.
    connectWithDownloader();
    super.onResume();
  }

  @Override
  public void onServiceConnected(Messenger m) {
    // Only the first connection creates a proxy. The proxy then hands the service this stub's
    // messenger so progress and state callbacks reach this activity.
    if (null == mRemoteService) {
      mRemoteService = DownloaderServiceMarshaller.CreateProxy(m);
      mRemoteService.onClientUpdated(mDownloaderClientStub.getMessenger());
    }
  }

  @Override
  public void onStop() {
    disconnectFromDownloader();
    super.onStop();
  }
}
