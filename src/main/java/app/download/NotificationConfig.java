package app.download;

import kotlinx.serialization.Serializable;
import kotlinx.serialization.internal.PluginExceptionsKt;

@Serializable
public final class NotificationConfig {
    public static final NotificationConfigCompanion Companion = new NotificationConfigCompanion();
    public final Notification2 cancelledNotification;
    public final Notification2 completeNotification;
    public final Notification2 errorNotification;
    public final String groupNotificationId;
    public final Notification2 pausedNotification;
    public final boolean progressBar;
    public final Notification2 runningNotification;
    public final boolean tapOpensFile;

    public NotificationConfig(int i3, Notification2 notification2, Notification2 notification22, Notification2 notification23, Notification2 notification24, Notification2 notification25, boolean z3, boolean z4, String str) {
        // All eight fields are required.
        if (255 != (i3 & 255)) {
            PluginExceptionsKt.throwMissingFieldException(i3, 255, NotificationConfigSerializer.INSTANCE.getDescriptor());
            // If the call above returns, this still aborts construction with a
            // NullPointerException.
            throw null;
        }
        this.runningNotification = notification2;
        this.completeNotification = notification22;
        this.errorNotification = notification23;
        this.pausedNotification = notification24;
        this.cancelledNotification = notification25;
        this.progressBar = z3;
        this.tapOpensFile = z4;
        this.groupNotificationId = str;
    }

    @Override
    public final String toString() {
        // cancelledNotification is not part of this text.
        return "NotificationConfig(running=" + this.runningNotification + ", complete=" + this.completeNotification + ", error=" + this.errorNotification + ", paused=" + this.pausedNotification + ", progressBar=" + this.progressBar + ", tapOpensFile=" + this.tapOpensFile + ", groupNotificationId=" + this.groupNotificationId + ")";
    }
}
