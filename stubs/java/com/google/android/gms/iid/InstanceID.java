// Stand-in for the Google Cloud Messaging client, which no registry serves: this install's token
// for a sender and scope is made at random on the first request and kept in the app's preferences.
package com.google.android.gms.iid;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;

import java.io.IOException;
import java.util.UUID;

public class InstanceID {
  private final SharedPreferences mTokens;

  private InstanceID(Context context) {
    mTokens = context.getSharedPreferences("com.google.android.gms.iid", Context.MODE_PRIVATE);
  }

  public static InstanceID getInstance(Context context) {
    return new InstanceID(context);
  }

  /**
   * Never throws, whereas the library's getToken makes a network request and throws IOException
   * when it fails.
   */
  public synchronized String getToken(String authorizedEntity, String scope, Bundle options) throws IOException {
    String key = authorizedEntity + "|" + scope;
    String token = mTokens.getString(key, null);
    if (token == null) {
      token = UUID.randomUUID().toString();
      mTokens.edit().putString(key, token).commit();
    }
    return token;
  }
}
