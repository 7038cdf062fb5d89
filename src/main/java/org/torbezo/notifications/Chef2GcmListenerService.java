package org.torbezo.notifications;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.util.Log;

import com.google.android.gms.gcm.GcmListenerService;

import org.torbezo.Chef2Activity;

/**
 * Posts a system notification for every GCM message. The "message" key supplies both the text and
 * the ticker; a message without it shows the title alone.
 */
public class Chef2GcmListenerService extends GcmListenerService
{

    /**
     * Called when message is received.
     *
     * @param from SenderID of the sender.
     * @param data Data bundle containing message data as key/value pairs.
     *             For Set of keys use data.keySet().
     */

    @Override
    public void onMessageReceived(String from, Bundle data)
    {
        Log.i("HP", "Push message data received: " + data);

        String message = data.getString("message", "");
        Resources res = getResources();

        Intent intent = new Intent(this, Chef2Activity.class);
        // Tapping the notification brings an existing Chef2Activity to the front instead of
        // stacking a new instance.
        intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        // Request code 0 with FLAG_UPDATE_CURRENT means all these notifications share one
        // PendingIntent.
        PendingIntent contentIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);

        // The title is always the application label.
        String title = getString(getApplicationInfo().labelRes);
        
        Notification.Builder builder = new Notification.Builder(this)
                    .setContentTitle(title)
                    .setContentText(message)
                    .setTicker(message)
                    .setAutoCancel(true)
                    .setDefaults(Notification.DEFAULT_ALL)
                    .setContentIntent(contentIntent);

        // Select icon based on platform version number
        String iconName = LocalNotificator.isLollipop()? "lollipop_icon":"app_icon"; 
        if(iconName != null && iconName.length() > 0)
        {
            // getIdentifier returns 0 when no drawable has that name.
            int iconId = res.getIdentifier(iconName, "drawable", this.getPackageName());
            builder.setSmallIcon(iconId);
        }

        // Use generic logo for large icon
        iconName = "app_icon"; 
        if(iconName != null && iconName.length() > 0)
        {
            int iconId = res.getIdentifier(iconName, "drawable", this.getPackageName());
            Bitmap bitmapIcon = BitmapFactory.decodeResource(res, iconId);
            builder.setLargeIcon(bitmapIcon);
        }

        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // The id is the message hash, so an identical message replaces the earlier notification
        // instead of adding another.
        notificationManager.notify(message.hashCode(),builder.getNotification());
    }
}
