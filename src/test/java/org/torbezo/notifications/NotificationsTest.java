/*
 * Covers LocalNotificator's alarm-based local notifications, the push-message service and the
 * token-refresh path, using Robolectric's alarm and notification managers. show schedules a
 * notification through showLocalNotification with a 60 s delay, and firing the alarm's
 * PendingIntent and idling the main looper posts it. startService resolves the manifest service
 * for an action and runs it the way Android would. The queue test reaches LocalNotificator's
 * private static list by reflection.
 */
package org.torbezo.notifications;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import java.lang.reflect.Field;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNotificationManager;
import org.torbezo.UnityBridgeTest;

@RunWith(RobolectricTestRunner.class)
public class NotificationsTest {
  private Application app;
  private ShadowAlarmManager alarms;
  private ShadowNotificationManager notifications;

  @Before
  public void setUp() {
    app = RuntimeEnvironment.getApplication();
    UnityBridgeTest.launch();
    alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
    notifications = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));
  }

  private static void show(int tag, String message) {
    // The arguments are the message, a delay of 60 s, the tag (which is also the notification id),
    // an action, the title and three icon names; the last of these becomes the small icon.
    LocalNotificator.showLocalNotification(message, 60, tag, "open", "Title " + tag, "app_icon", "app_icon", "lollipop_icon");
  }

  /** Starts the service that the manifest registers for the action, as Android does. */
  private Service startService(Intent intent) throws Exception {
    // setPackage limits the lookup to this app's manifest, and resolveService names the service
    // class that handles the action.
    String name = app.getPackageManager().resolveService(intent.setPackage(app.getPackageName()), 0).serviceInfo.name;
    Class<? extends Service> type = Class.forName(name).asSubclass(Service.class);
    // startCommand(0, 1) delivers the intent as start id 1, as on a service's first start.
    return Robolectric.buildService(type, intent).create().startCommand(0, 1).get();
  }

  @Test
  public void alarmPostsTheScheduledNotification() throws Exception {
    long now = System.currentTimeMillis();
    show(7, "Soup is ready");
    // Showing the same tag twice leaves one alarm, because the second call replaces the first.
    show(7, "Soup is ready");
    assertEquals(1, alarms.getScheduledAlarms().size());
    ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
    assertEquals(AlarmManager.RTC_WAKEUP, alarm.getType());
    // The alarm triggers 60 000 ms after now, with 5 s allowed for time spent in the test.
    assertTrue(Math.abs(alarm.getTriggerAtMs() - now - 60_000) < 5_000);

    // Fires the alarm's PendingIntent; its broadcast runs once the main looper idles.
    alarm.operation.send();
    shadowOf(Looper.getMainLooper()).idle();
    Notification posted = notifications.getNotification(7);
    assertEquals("Title 7", posted.extras.getString(Notification.EXTRA_TITLE));
    assertEquals("Soup is ready", posted.extras.getString(Notification.EXTRA_TEXT));
    assertEquals(app.getResources().getIdentifier("lollipop_icon", "drawable", app.getPackageName()),
        posted.getSmallIcon().getResId());
    assertNotNull(posted.getLargeIcon());

    LocalNotificator.cancelLocalNotification(7);
    assertEquals(0, alarms.getScheduledAlarms().size());
    assertEquals(0, notifications.size());
  }

  @Test
  public void cancelAllClearsShownNotificationsAndFlushReplaysTheQueue() throws Exception {
    show(1, "one");
    alarms.getNextScheduledAlarm().operation.send();
    shadowOf(Looper.getMainLooper()).idle();
    assertEquals(1, notifications.size());
    // Calling the receiver directly with an empty intent still posts a notification, under id 0.
    new LocalNotificator().onReceive(app, new Intent(app, LocalNotificator.class));
    // Robolectric records it, but Android refuses a notification with no small icon.
    assertNull(notifications.getNotification(0).getSmallIcon());
    LocalNotificator.cancelAllLocalNotifications();
    assertEquals(0, notifications.size());

    // Reads the private static queue sNotifications so that an entry can be added without
    // scheduling it.
    Field queueField = LocalNotificator.class.getDeclaredField("sNotifications");
    queueField.setAccessible(true);
    @SuppressWarnings("unchecked")
    List<NotificationData> queue = (List<NotificationData>) queueField.get(null);
    queue.add(new NotificationData("later", 30, 2, "open", "Queued", "app_icon", "app_icon", "lollipop_icon"));
    // flushNotifications schedules every queued entry and empties the list, so the 30 s entry
    // gives an alarm about 30 000 ms out, checked to within 5 s.
    LocalNotificator.flushNotifications();
    assertTrue(queue.isEmpty());
    assertEquals(30_000, alarms.peekNextScheduledAlarm().triggerAtTime - System.currentTimeMillis(), 5_000);
  }

  @Test
  public void pushMessagePostsOneNotificationPerMessage() throws Exception {
    // GcmListenerService hands the "from" extra and the intent's extras to onMessageReceived.
    Intent message = new Intent("com.google.android.c2dm.intent.RECEIVE")
        .putExtra("from", "1234").putExtra("message", "Double coins today");
    startService(message);
    // The id is the message text's hashCode, so a second identical message replaces the first and
    // the count stays at 1.
    startService(message);
    assertEquals(1, notifications.size());
    Notification posted = notifications.getNotification("Double coins today".hashCode());
    assertEquals("Game", posted.extras.getString(Notification.EXTRA_TITLE));
    assertEquals("Double coins today", posted.extras.getString(Notification.EXTRA_TEXT));

    // A message without text is still posted, under id 0, with the same "Game" title.
    startService(new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("from", "1234"));
    assertEquals("Game", notifications.getNotification(0).extras.getString(Notification.EXTRA_TITLE));
  }

  @Test
  public void tokenRefreshFetchesTheTokenThatGetPushTokenGives() throws Exception {
    // Starting the service registered for the InstanceID action counts as a token refresh, which
    // starts RegistrationIntentService.
    startService(new Intent("com.google.android.gms.iid.InstanceID"));
    Intent registration = shadowOf(app).getNextStartedService();
    assertEquals(RegistrationIntentService.class.getName(), registration.getComponent().getClassName());
    // IntentService works on its own looper thread, so every Robolectric looper is idled below
    // until onHandleIntent has run.
    Robolectric.buildService(RegistrationIntentService.class, registration).create().startCommand(0, 1);
    for (Looper looper : ShadowLooper.getAllLoopers()) {
      shadowOf(looper).idle();
    }
    // Index 1 is the line that reports the token, after the first "HP" entry.
    assertEquals("GCM Registration Token received", ShadowLog.getLogsForTag("HP").get(1).msg);
    assertFalse(app.getSharedPreferences("com.google.android.gms.iid", 0).getAll().isEmpty());

    // The argument-free getPushToken returns the stored token; two calls give the same value and
    // still one stored entry, so no new token is made.
    String token = PushNotificator.getPushToken();
    assertFalse(token.isEmpty());
    assertEquals(token, PushNotificator.getPushToken());
    assertEquals(1, app.getSharedPreferences("com.google.android.gms.iid", 0).getAll().size());
  }
}
