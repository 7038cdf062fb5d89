/*
 * Each start calls PushNotificator.getPushToken(this) on IntentService's worker thread, which
 * keeps the token fetch off the main thread.
 */
package org.torbezo.notifications;

import android.app.IntentService;
import android.content.Intent;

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
        PushNotificator.getPushToken(this);
    }
}
