/*
 * Holds one deferred showLocalNotification request so flushNotifications can replay it with the
 * same arguments.
 */
package org.torbezo.notifications;

public class NotificationData 
{
    public String message;
    public int interval;
    public int tag;
    public String action;
    public String largeIcon;
    public String smallIcon;
    public String lollipopIcon;
    public String title;

    /**
     * Argument order matches showLocalNotification, with title before the three icon names.
     */
    public NotificationData(String message, int interval, int tag, String action, String title, String largeIcon, String smallIcon, String lollipopIcon)
    {
        this.message = message;
        this.interval = interval;
        this.tag = tag;
        this.action = action;
        this.title = title;
        this.largeIcon = largeIcon;
        this.smallIcon = smallIcon;
        this.lollipopIcon = lollipopIcon;
    }
}
