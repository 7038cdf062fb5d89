// Part of a small replacement for the Play expansion-file downloader library, which no registry
// serves: only what the project calls.
package com.google.android.vending.expansion.downloader;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager.NameNotFoundException;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.Parcelable;

import java.io.File;

/**
 * The client's side: starts the download service and carries its messages to the client.
 */
public class DownloaderClientMarshaller {
  public static final int MSG_ONDOWNLOADSTATE_CHANGED = 10;
  public static final int MSG_ONDOWNLOADPROGRESS = 11;

  /**
   * Returns 0 when the main expansion file of the installed version is there; else starts the
   * service, which checks the licence before it downloads, and returns 1. notificationClient (a
   * PendingIntent, or an alarm's Intent) is what a download notification would open; this
   * replacement shows none.
   */
  public static int startDownloadServiceIfRequired(Context context, Parcelable notificationClient,
      Class<?> serviceClass) throws NameNotFoundException {
    int versionCode = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
    String mainFile = "main." + versionCode + "." + context.getPackageName() + ".obb";
    // Only the file's existence decides here; the library also reads its own download records and
    // can return 2, which this method never does.
    if (new File(Helpers.generateSaveFileName(context, mainFile)).exists()) {
      return 0;
    }
    context.startService(new Intent(context, serviceClass));
    return 1;
  }

  public static IStub CreateStub(final IDownloaderClient client, final Class<?> downloaderService) {
    return new IStub() {
      private boolean mBound;
      private final Messenger mMessenger = new Messenger(new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
          // State and progress arrive in arg1 and obj here; the library reads both from the
          // message's Bundle, which also lets them cross processes.
          if (msg.what == MSG_ONDOWNLOADPROGRESS) {
            client.onDownloadProgress((DownloadProgressInfo) msg.obj);
          } else if (msg.what == MSG_ONDOWNLOADSTATE_CHANGED) {
            client.onDownloadStateChanged(msg.arg1);
          }
        }
      });
      private final ServiceConnection mConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
          client.onServiceConnected(new Messenger(service));
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
        }
      };

      @Override
      public Messenger getMessenger() {
        return mMessenger;
      }

      @Override
      public void connect(Context c) {
        if (!mBound) {
          mBound = c.bindService(new Intent(c, downloaderService), mConnection, Context.BIND_AUTO_CREATE);
        }
      }

      @Override
      public void disconnect(Context c) {
        if (mBound) {
          c.unbindService(mConnection);
          mBound = false;
        }
      }
    };
  }
}
