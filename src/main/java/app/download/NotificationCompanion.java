/*
 * Returns the NotificationSerializer singleton, which Notification2 exposes as its Companion.
 */
package app.download;

import kotlinx.serialization.KSerializer;

public final class NotificationCompanion {
    public final KSerializer serializer() {
        return NotificationSerializer.INSTANCE;
    }
}
