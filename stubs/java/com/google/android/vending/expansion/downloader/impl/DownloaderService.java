// Part of a small replacement for the Play expansion-file downloader library, which no registry
// serves: only what the project calls.
package com.google.android.vending.expansion.downloader.impl;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

import com.google.android.vending.expansion.downloader.DownloaderClientMarshaller;
import com.google.android.vending.expansion.downloader.DownloaderServiceMarshaller;
import com.google.android.vending.expansion.downloader.IDownloaderClient;
import com.google.android.vending.licensing.LicenseChecker;

/**
 * Asks the licence server for the expansion file's address and tells its client each state.
 */
public abstract class DownloaderService extends Service {
  private int mState = IDownloaderClient.STATE_IDLE;
  private Messenger mClient;

  private final Messenger mMessenger = new Messenger(new Handler(Looper.getMainLooper()) {
    @Override
    public void handleMessage(Message msg) {
      // Only these four messages are handled; the library's abort and status requests have no case
      // and are dropped.
      switch (msg.what) {
        case DownloaderServiceMarshaller.MSG_REQUEST_CLIENT_UPDATE:
          mClient = msg.replyTo;
          setState(mState);
          break;
        case DownloaderServiceMarshaller.MSG_REQUEST_PAUSE_DOWNLOAD:
          setState(IDownloaderClient.STATE_PAUSED_BY_REQUEST);
          break;
        case DownloaderServiceMarshaller.MSG_REQUEST_CONTINUE_DOWNLOAD:
          fetchUrl();
          break;
        case DownloaderServiceMarshaller.MSG_SET_DOWNLOAD_FLAGS:
          getSharedPreferences("downloader", MODE_PRIVATE).edit().putInt("flags", msg.arg1).apply();
          break;
      }
    }
  });

  public abstract String getPublicKey();

  public abstract byte[] getSALT();

  /**
   * Nothing here calls this, so no retry alarm is ever set, unlike the library's service.
   */
  public abstract String getAlarmReceiverClassName();

  @Override
  public IBinder onBind(Intent intent) {
    return mMessenger.getBinder();
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    // Each start ends in a failed state and never downloads or sends progress, where the library's
    // service would fetch the file.
    fetchUrl();
    return START_NOT_STICKY;
  }

  private void fetchUrl() {
    setState(IDownloaderClient.STATE_FETCHING_URL);
    if (!LicenseChecker.allowAccess(this, getPublicKey(), getSALT())) {
      setState(IDownloaderClient.STATE_FAILED_UNLICENSED);
      return;
    }
    // A licensed app gets the file's address from the licence server; none is reachable here.
    setState(IDownloaderClient.STATE_FAILED_FETCHING_URL);
  }

  private void setState(int state) {
    mState = state;
    if (mClient != null) {
      try {
        mClient.send(Message.obtain(null, DownloaderClientMarshaller.MSG_ONDOWNLOADSTATE_CHANGED, state, 0));
      } catch (RemoteException e) {
        mClient = null;
      }
    }
  }
}
