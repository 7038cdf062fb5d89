package org.torbezo.notifications;

import android.content.Context;
import android.util.Log;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.google.android.gms.iid.InstanceID;
import com.unity3d.player.UnityPlayer;

import org.torbezo.nanounity.R;

public class PushNotificator
{
    // This functionality exists in order to support the ability to get the push token on demand.
    // Unfortunately, if the InstanceID system does not have a token of its own, it will queue a request to Google.
    public static String getPushToken()
    {
        return getPushToken(UnityPlayer.currentActivity);
    }

    static String getPushToken(Context context)
    {
        final String token;

        try
        {
            final String senderId = context.getString(R.string.gcm_defaultSenderId);
            // Can block on a network request when no token exists yet. Any failure, including a
            // missing sender ID resource, returns null.
            token = InstanceID.getInstance(context).getToken(senderId, GoogleCloudMessaging.INSTANCE_ID_SCOPE, null);

            Log.i("HP", "GCM Sender ID: " + senderId);
            // Only the sender ID is logged, never the token itself.
            Log.i("HP", "GCM Registration Token received");

            return token;
        }
        catch(Exception e)
        {
            Log.d("HP", "Failed to complete token refresh", e);
            return null;
        }
    }
}
