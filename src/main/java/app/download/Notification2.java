/*
 * Holds a notification's title and body. The object is built by a serialization constructor that
 * checks a bitmask of which fields were seen. toString prints both values under the label
 * Notification.
 */
package app.download;

import kotlinx.serialization.Serializable;
import kotlinx.serialization.internal.PluginExceptionsKt;

@Serializable
public final class Notification2 {
    public static final NotificationCompanion Companion = new NotificationCompanion();
    public final String body;
    public final String title;

    public Notification2(int seen, String title, String body) {
        // Both fields are required.
        if (3 != (seen & 3)) {
            PluginExceptionsKt.throwMissingFieldException(seen, 3, NotificationSerializer.INSTANCE.getDescriptor());
            throw null;
        }
        this.title = title;
        this.body = body;
    }

    @Override
    public final String toString() {
        return "Notification(title='" + this.title + "', body='" + this.body + "')";
    }
}
