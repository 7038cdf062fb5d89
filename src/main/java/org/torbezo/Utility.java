/*
 * Static helpers shared with Unity. A registry maps callback ids to Unity game object paths so
 * PerformCallback can route messages. Package info is fetched once from the current Unity activity
 * and cached for the version and name lookups. Resource ids are found by name in the caller's
 * package.
 */
package org.torbezo;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.unity3d.player.UnityPlayer;

import java.util.HashMap;

public class Utility {
  private static PackageInfo sPackageInfo = null;
  
  /**
   * Maps a callback id to a game object path; setupCallback overwrites an earlier path for the
   * same id.
   */
  private static HashMap<String, String> respondingGameObjects = new HashMap<String, String>();
  
  public static String JoinStrings(String strDelim, String ...strings) {
    String result = "";
    // Example: delimiter "-" with "a", "b", "c" gives "a-b-c", and no strings gives "". No
    // delimiter follows the last string.
    for (int i = 0; i < strings.length - 1; i++) {
      result += strings[i] + strDelim;
    }
    if (strings.length > 0) {
      result += strings[strings.length - 1];
    }
    return result;
  }
  
  public static void PerformCallback(String callbackId, String methodName, String arg) {
    // Ids never registered through setupCallback are dropped silently.
    if (callbackId != null && respondingGameObjects.containsKey(callbackId)) {
      UnityPlayer.UnitySendMessage(respondingGameObjects.get(callbackId), methodName, arg);
    }
  }

  public static int getAppVersionCode() {
    setupPackageInfo();
    return (sPackageInfo != null) ? sPackageInfo.versionCode : 0;
  }
  
  public static String getAppVersionName() {
    setupPackageInfo();
    return (sPackageInfo != null) ? sPackageInfo.versionName : "";
  }

  public static int getIdResource(Context ctx, String id) {
    return ctx.getResources().getIdentifier(id, "id", ctx.getPackageName());
  }

  public static int getLayoutResource(Context ctx, String name) {
    return ctx.getResources().getIdentifier(name, "layout", ctx.getPackageName());
  }
  
  public static int getOBBSize() {
      return 10;
  };

  public static String getPackageName() {
    setupPackageInfo();
    return (sPackageInfo != null) ? sPackageInfo.packageName : "";
  }
  
  public static int getStringResource(Context ctx, String name) {
    return ctx.getResources().getIdentifier(name, "string", ctx.getPackageName());
  }
  
  public static void setupCallback(String callbackId, String goPath) {
    respondingGameObjects.put(callbackId, goPath);
  }
  
  /**
   * Lazy cache: a failed lookup leaves the field null, so the getters return 0 or "" and the next
   * call tries the lookup again.
   */
  private static void setupPackageInfo() {
    if (sPackageInfo == null) {
      try {
        sPackageInfo = UnityPlayer.currentActivity.getPackageManager().getPackageInfo(
            UnityPlayer.currentActivity.getPackageName(), 0);
      } catch (PackageManager.NameNotFoundException e) {
        ;
      }
    }
  }
}
