// Part of a small replacement for the Play expansion-file downloader library, which no registry
// serves: only what the project calls.
package com.google.android.vending.expansion.downloader;

import android.content.Context;
import android.os.Messenger;

public interface IStub {
  Messenger getMessenger();

  void connect(Context c);

  void disconnect(Context c);
}
