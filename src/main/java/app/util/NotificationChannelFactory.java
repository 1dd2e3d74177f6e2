/*
 * Builds a NotificationChannel from the given id, name and importance, with nothing else set.
 */
package app.util;

import android.app.NotificationChannel;

public final class NotificationChannelFactory {
    public static NotificationChannel create(String id, CharSequence name, int importance) {
        return new NotificationChannel(id, name, importance);
    }
}
