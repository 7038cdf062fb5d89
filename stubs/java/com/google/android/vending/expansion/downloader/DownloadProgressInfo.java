// Part of a small replacement for the Play expansion-file downloader library, which no registry
// serves: only what the project calls.
package com.google.android.vending.expansion.downloader;

public class DownloadProgressInfo {
  /**
   * Not Parcelable, unlike the library's class.
   */
  public long mOverallTotal;
  public long mOverallProgress;
  public long mTimeRemaining; // milliseconds
  public float mCurrentSpeed; // bytes per millisecond
}
