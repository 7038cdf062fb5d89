/*
 * Schedules local notifications from Unity through AlarmManager and posts them when the alarm
 * broadcast comes back to this same receiver. showLocalNotification packs the message, title and
 * icon names into broadcast extras and uses the tag both as the PendingIntent request code and, in
 * onReceive, as the notification id, so cancelLocalNotification reaches the alarm and the shown
 * notification by one number. Requests whose PendingIntent comes back null wait in a static list
 * until flushNotifications replays them. The static methods read UnityPlayer.currentActivity, so
 * they need a live Unity activity.
 */
package org.torbezo.notifications;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;

import com.unity3d.player.UnityPlayer;

import java.util.ArrayList;
import java.util.Calendar;

import org.torbezo.Chef2Activity;

public class LocalNotificator extends BroadcastReceiver 
{
    /**
     * Requests held back by showLocalNotification when no PendingIntent was obtained; shared by
     * all callers and emptied only by flushNotifications.
     */
    private static final ArrayList<NotificationData> sNotifications = new ArrayList<NotificationData>();
    
    /**
     * Return true if we are running on a Lollipop or higher device
     */
    public static boolean isLollipop()
    {
        // LOLLIPOP is API level 21; the GCM listener service also calls this to pick its small
        // icon.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;
    }
    
    public static void showLocalNotification(String message, final int interval, final int tag, String action, String title, String largeIcon, String smallIcon, String lolIcon)
    {
        Intent notificationIntent = new Intent(UnityPlayer.currentActivity.getApplicationContext(), LocalNotificator.class);
        notificationIntent.putExtra("notification_id", tag);
        notificationIntent.putExtra("message", message);
        notificationIntent.putExtra("action", action);
        notificationIntent.putExtra("largeIcon", largeIcon);
        notificationIntent.putExtra("smallIcon", smallIcon);
        notificationIntent.putExtra("lolIcon", lolIcon);
        notificationIntent.putExtra("title", title);
        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // The tag is the request code and FLAG_UPDATE_CURRENT is set, so scheduling tag 7 twice
        // reuses one PendingIntent with the newer extras, and the alarm is replaced rather than
        // doubled.
        PendingIntent i = PendingIntent.getBroadcast(UnityPlayer.currentActivity, tag, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        
        if(i == null)
        {
            sNotifications.add(new NotificationData(message,interval,tag, action, title, largeIcon, smallIcon, lolIcon));
        }
        else
        {
            Calendar now = Calendar.getInstance();
            now.setTimeInMillis(System.currentTimeMillis());
            // interval is in seconds from now: 3600 fires one hour later, while 0 or a negative
            // value is already due, so the alarm fires at once.
            now.add(Calendar.SECOND, interval);
               
            AlarmManager manager = (AlarmManager)UnityPlayer.currentActivity.getSystemService(Context.ALARM_SERVICE);
            manager.set(AlarmManager.RTC_WAKEUP, now.getTimeInMillis(), i);
        }
    }

    public static void cancelLocalNotification(int notificationId)
    {
        Intent cancelIntent = new Intent(UnityPlayer.currentActivity.getApplicationContext(), LocalNotificator.class);
        // PendingIntent matching ignores extras, so a bare intent for this receiver with the same
        // request code finds the one scheduled under that tag.
        PendingIntent i = PendingIntent.getBroadcast(UnityPlayer.currentActivity, notificationId, cancelIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        if(i != null)
        {
            AlarmManager alarmMgr = (AlarmManager)UnityPlayer.currentActivity.getSystemService(Context.ALARM_SERVICE);
            alarmMgr.cancel(i);

            NotificationManager notificationManager = (NotificationManager)UnityPlayer.currentActivity.getSystemService(Context.NOTIFICATION_SERVICE);
            // onReceive posts with the tag as notification id, so this also removes a notification
            // already shown.
            notificationManager.cancel(notificationId);
        }     
    }

    public static void flushNotifications()
    {      
        for(NotificationData data : sNotifications)
        {
            showLocalNotification(data.message,data.interval,data.tag,data.action,data.title, data.largeIcon,data.smallIcon,data.lollipopIcon);
        }
        
        // Cleared after the loop so each queued request is replayed once.
        sNotifications.clear();
    }

    public static void cancelAllLocalNotifications()
    {
        Context context = UnityPlayer.currentActivity.getApplicationContext();
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Removes posted notifications only; alarms still pending keep their schedule and will
        // post later.
        notificationManager.cancelAll();
    }
    
    @Override
    public void onReceive(Context context, Intent intent) 
    {
        try
        {
            // A missing id falls back to 0, so such notifications share and replace id 0.
            final int notId = intent.getIntExtra("notification_id", 0);
            final String message = intent.getStringExtra("message");
            String largeIconAsset = intent.getStringExtra("largeIcon");
            String smallIconAsset = intent.getStringExtra("smallIcon");
            String lolIconAsset = intent.getStringExtra("lolIcon");
            String title = intent.getStringExtra("title");

            Intent notificationIntent = new Intent(context, Chef2Activity.class);
            notificationIntent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            // Request code 0 with FLAG_UPDATE_CURRENT gives every notification the same tap
            // target, which brings the existing activity to the front.
            PendingIntent contentIntent = PendingIntent.getActivity(context, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);

            Resources res = context.getResources();
            Notification.Builder builder = new Notification.Builder(context)
                                        .setContentTitle(title)
                                        .setContentText(message)
                                        .setTicker(message)
                                        .setAutoCancel(true)
                                        .setDefaults(Notification.DEFAULT_ALL)
                                        .setContentIntent(contentIntent);
            
            // Select icon based on platform version number
            String iconName = isLollipop()? lolIconAsset : smallIconAsset;
            
            if(iconName != null && iconName.length() > 0)
            {
                // getIdentifier returns 0 for a name not found among the drawables.
                int iconId = res.getIdentifier(iconName, "drawable", context.getPackageName());
                builder.setSmallIcon(iconId);
            }
                
            if(largeIconAsset != null && largeIconAsset.length() > 0)
            {
                int iconId = res.getIdentifier(largeIconAsset, "drawable", context.getPackageName());
                Bitmap bitmapIcon = BitmapFactory.decodeResource(res, iconId);
                builder.setLargeIcon(bitmapIcon);
            }
            
            NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            // Posting under the tag lets a later alarm with the same tag replace the shown
            // notification; any exception above is swallowed and nothing is posted.
            notificationManager.notify(notId,builder.getNotification());
        }
        catch(Exception ex)
        {
        }        
    }
}
