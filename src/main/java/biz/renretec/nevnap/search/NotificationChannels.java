/*
 * Builds a platform NotificationChannel from an id, a display name and an importance level, and
 * returns it unchanged.
 */
package biz.renretec.nevnap.search;

import android.app.NotificationChannel;

public final class NotificationChannels {
    public static NotificationChannel createNotificationChannel(
        String id, CharSequence name, int importance) {
      return new NotificationChannel(id, name, importance);
    }
}
