package org.torbezo.notifications;

import android.app.IntentService;
import android.content.Intent;
import android.util.Log;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.google.android.gms.iid.InstanceID;

import org.torbezo.nanounity.R;

/**
 * Fetches this install's GCM token when InstanceIDListener sees a token refresh.
 */
public class RegistrationIntentService extends IntentService
{
    public RegistrationIntentService()
    {
        super("RegistrationIntentService");
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        try
        {
            final String senderId = getString(R.string.gcm_defaultSenderId);
            InstanceID.getInstance(this).getToken(senderId, GoogleCloudMessaging.INSTANCE_ID_SCOPE, null);

            Log.i("HP", "GCM Sender ID: " + senderId);
            // Only the sender ID is logged, never the token itself.
            Log.i("HP", "GCM Registration Token received");
        }
        catch(Exception e)
        {
            Log.d("HP", "Failed to complete token refresh", e);
        }
    }
}
