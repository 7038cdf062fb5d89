package org.torbezo.notifications;

import android.content.Intent;

import com.google.android.gms.iid.InstanceIDListenerService;

public class InstanceIDListener extends InstanceIDListenerService
{

    /**
     * Called if InstanceID token is updated. This may occur if the security of
     * the previous token had been compromised. Note that this is called when the InstanceID
     * token is initially generated so this is where you would retrieve the token.
     */
    @Override
    public void onTokenRefresh()
    {
        // Start the registration service to fetch the updated Instance ID token.
        Intent intent = new Intent(this, RegistrationIntentService.class);
        // This callback runs on the first token and on every refresh. It only starts
        // RegistrationIntentService, which does the fetching.
        startService(intent);
    }
}
