// Part of a small replacement for the Play expansion-file downloader library, which no registry
// serves: only what the project calls.
package com.google.android.vending.expansion.downloader;

import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

/**
 * The service's side: a proxy that turns each request into a message to the download service.
 */
public class DownloaderServiceMarshaller {
  public static final int MSG_REQUEST_PAUSE_DOWNLOAD = 1;
  public static final int MSG_REQUEST_CONTINUE_DOWNLOAD = 2;
  public static final int MSG_SET_DOWNLOAD_FLAGS = 3;
  public static final int MSG_REQUEST_CLIENT_UPDATE = 4;

  public static IDownloaderService CreateProxy(final Messenger service) {
    return new IDownloaderService() {
      private void send(int what, int arg, Messenger replyTo) {
        // Flags and the client's messenger travel in arg1 and replyTo here; the library puts them
        // in the message's Bundle.
        Message msg = Message.obtain(null, what, arg, 0);
        msg.replyTo = replyTo;
        try {
          service.send(msg);
        } catch (RemoteException e) {
          // The service is gone; the client learns of it when it connects again.
        }
      }

      @Override
      public void requestPauseDownload() {
        send(MSG_REQUEST_PAUSE_DOWNLOAD, 0, null);
      }

      @Override
      public void requestContinueDownload() {
        send(MSG_REQUEST_CONTINUE_DOWNLOAD, 0, null);
      }

      @Override
      public void setDownloadFlags(int flags) {
        send(MSG_SET_DOWNLOAD_FLAGS, flags, null);
      }

      @Override
      public void onClientUpdated(Messenger clientMessenger) {
        send(MSG_REQUEST_CLIENT_UPDATE, 0, clientMessenger);
      }
    };
  }
}
