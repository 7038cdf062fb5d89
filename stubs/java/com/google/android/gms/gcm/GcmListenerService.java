// Stand-in for the Google Cloud Messaging client, which no registry serves: a Service that hands
// each message it is started with (its "from" extra and its extras) to onMessageReceived.
package com.google.android.gms.gcm;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

public abstract class GcmListenerService extends Service {
  public void onMessageReceived(String from, Bundle data) {
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    // Handled on the main thread; the library uses a worker thread.
    onMessageReceived(intent.getStringExtra("from"), intent.getExtras());
    stopSelf(startId);
    return START_NOT_STICKY;
  }

  @Override
  public IBinder onBind(Intent intent) {
    return null;
  }
}
