/*
 * Keeps the API 26+ notification code together around the channel id "alook":
 * `newNotificationBuilder` builds against that id, and `createChannel` makes a channel with that
 * id at high importance under the given display name.
 */
package app.web;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;

/**
 * Canal de notification "alook" (Android 8+).
 */
public abstract class NotificationHelper {
    public static void ensureChannel() {}

    public static Notification.Builder newNotificationBuilder( Context context ) {
        return new Notification.Builder( context, "alook" );
    }

    public static NotificationChannel createChannel( String nom ) {
        return new NotificationChannel(
            "alook", nom, NotificationManager.IMPORTANCE_HIGH
        );
    }
}
