// Part of a small replacement for the Play expansion-file downloader library, which no registry
// serves: only what the project calls.
package com.google.android.vending.expansion.downloader;

import android.content.Context;

import java.io.File;
import java.util.Locale;

public class Helpers {
  /**
   * Indexed by the STATE_ values of IDownloaderClient, which count up from 1.
   */
  private static final int[] STATE_STRINGS = {
      R.string.state_unknown, R.string.state_idle, R.string.state_fetching_url,
      R.string.state_connecting, R.string.state_downloading, R.string.state_completed,
      R.string.state_paused_by_request, R.string.state_paused_wifi_disabled,
      R.string.state_paused_wifi_unavailable, R.string.state_paused_roaming,
      R.string.state_paused_sdcard_unavailable, R.string.state_failed_unlicensed,
      R.string.state_failed_fetching_url, R.string.state_failed_cancelled, R.string.state_failed };

  public static int getDownloaderStringResourceIDFromState(int state) {
    return (state > 0 && state < STATE_STRINGS.length) ? STATE_STRINGS[state] : R.string.state_unknown;
  }

  /**
   * The speed in kilobytes per second, from bytes per millisecond.
   */
  public static String getSpeedString(float bytesPerMillisecond) {
    return String.format(Locale.US, "%.2f", bytesPerMillisecond * 1000 / 1024);
  }

  /**
   * "h:mm:ss" from an hour on, else "m:ss".
   */
  public static String getTimeRemaining(long durationInMilliseconds) {
    long s = durationInMilliseconds / 1000;
    return (s >= 3600) ? String.format(Locale.US, "%d:%02d:%02d", s / 3600, s / 60 % 60, s % 60)
                       : String.format(Locale.US, "%d:%02d", s / 60, s % 60);
  }

  public static String getDownloadProgressString(long overallProgress, long overallTotal) {
    return String.format(Locale.US, "%.2fMB / %.2fMB", overallProgress / 1048576.0, overallTotal / 1048576.0);
  }

  /**
   * Whether the file is in the OBB folder with that size; a file of another size is deleted when
   * asked.
   */
  public static boolean doesFileExist(Context c, String fileName, long fileSize, boolean deleteFileOnMismatch) {
    File file = new File(generateSaveFileName(c, fileName));
    if (file.exists()) {
      if (file.length() == fileSize) {
        return true;
      }
      if (deleteFileOnMismatch) {
        file.delete();
      }
    }
    return false;
  }

  public static String generateSaveFileName(Context c, String fileName) {
    return c.getObbDir() + File.separator + fileName;
  }
}
