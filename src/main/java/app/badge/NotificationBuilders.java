/*
 * Creates a Notification.Builder bound to the given channel id; this constructor needs API 26 or
 * later.
 */
package app.badge;

import android.app.Notification;
import android.content.Context;

public abstract class NotificationBuilders {
    public static Notification.Builder createBuilder(Context context, String channelId) {
        return new Notification.Builder(context, channelId);
    }
}
