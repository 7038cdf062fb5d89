package org.torbezo.nanoidentifier;

import android.content.Context;
import android.provider.Settings;

import com.unity3d.player.UnityPlayer;

public class NanoIdentifier
{
    private static String sAndroidID = "";
    private static String sAndroidIFA = "BLANK";

    public static String getUDID()
    {
        // Empty or null means not yet read. ANDROID_ID is fetched once from the Unity activity
        // and cached for later calls.
        if(sAndroidID == null || sAndroidID.length() == 0)
        {
            Context context = UnityPlayer.currentActivity;
            sAndroidID = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        }
        
        return sAndroidID;
    }

    public static String getIFA()
    {
        if(sAndroidIFA.length() == 0)
        {
            // The advertising ID is not queried here.
        }
        
        return sAndroidIFA;
    }
}
