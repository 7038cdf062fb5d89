// Part of a small replacement for the Play expansion-file downloader library, which no registry
// serves: only what the project calls.
package com.google.android.vending.expansion.downloader;

import android.os.Messenger;

/**
 * The library also has requestAbortDownload and requestDownloadStatus.
 */
public interface IDownloaderService {
  int FLAGS_DOWNLOAD_OVER_CELLULAR = 1;

  void requestPauseDownload();

  void requestContinueDownload();

  void setDownloadFlags(int flags);

  void onClientUpdated(Messenger clientMessenger);
}
