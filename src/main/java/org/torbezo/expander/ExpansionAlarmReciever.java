/*
 * Hands each broadcast's Intent to DownloaderClientMarshaller.startDownloadServiceIfRequired and
 * names ExpansionDownloaderService as the service to start; the marshaller decides whether a start
 * is needed.
 */
package org.torbezo.expander;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

import com.google.android.vending.expansion.downloader.DownloaderClientMarshaller;

/**
 * Starts the download service again when the downloader's alarm fires.
 */
public class ExpansionAlarmReciever extends BroadcastReceiver {
  @Override
  public void onReceive(Context context, Intent intent) {
    try {
      DownloaderClientMarshaller.startDownloadServiceIfRequired(context, intent, ExpansionDownloaderService.class);
    } catch (PackageManager.NameNotFoundException e) {
      // A missing package entry is only printed, so the broadcast ends without starting anything.
      e.printStackTrace();
    }
  }
}
