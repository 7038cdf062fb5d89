// Stand-in for the Play licence server and its client library, which can't be had here: it
// refuses every licence check.
package com.google.android.vending.licensing;

import android.content.Context;

public class LicenseChecker {
  /**
   * The library has no static allowAccess; its LicenseChecker answers asynchronously through a
   * LicenseCheckerCallback.
   */
  public static boolean allowAccess(Context context, String publicKey, byte[] salt) {
    return false;
  }
}
