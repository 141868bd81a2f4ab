/*
 * Bundles the notification texts for the running, complete, error, paused and cancelled states
 * with two display flags and a group id. Instances come from deserialization through a constructor
 * that rejects input lacking any of the eight fields, each of which is stored as given.
 */
package app.download;

import kotlinx.serialization.Serializable;
import kotlinx.serialization.internal.PluginExceptionsKt;

@Serializable
public final class NotificationConfig {
    public static final NotificationConfigCompanion Companion = new NotificationConfigCompanion();
    /**
     * Fields are declared alphabetically, but the constructor takes the notifications in the order
     * running, complete, error, paused, cancelled, followed by the two flags and the group id.
     */
    public final Notification2 cancelledNotification;
    public final Notification2 completeNotification;
    public final Notification2 errorNotification;
    public final String groupNotificationId;
    public final Notification2 pausedNotification;
    public final boolean progressBar;
    public final Notification2 runningNotification;
    public final boolean tapOpensFile;

    public NotificationConfig(int seen, Notification2 running, Notification2 complete, Notification2 error, Notification2 paused, Notification2 cancelled, boolean progressBar, boolean tapOpensFile, String groupNotificationId) {
        // All eight fields are required.
        if (255 != (seen & 255)) {
            PluginExceptionsKt.throwMissingFieldException(seen, 255, NotificationConfigSerializer.INSTANCE.getDescriptor());
            throw null;
        }
        this.runningNotification = running;
        this.completeNotification = complete;
        this.errorNotification = error;
        this.pausedNotification = paused;
        this.cancelledNotification = cancelled;
        this.progressBar = progressBar;
        this.tapOpensFile = tapOpensFile;
        this.groupNotificationId = groupNotificationId;
    }

    @Override
    public final String toString() {
        return "NotificationConfig(running=" + this.runningNotification + ", complete=" + this.completeNotification + ", error=" + this.errorNotification + ", paused=" + this.pausedNotification + ", progressBar=" + this.progressBar + ", tapOpensFile=" + this.tapOpensFile + ", groupNotificationId=" + this.groupNotificationId + ")";
    }
}
