package app.download;

import kotlinx.serialization.Serializable;
import kotlinx.serialization.internal.PluginExceptionsKt;

@Serializable
public final class Notification2 {
    public static final NotificationCompanion Companion = new NotificationCompanion();
    public final String body;
    public final String title;

    public Notification2(int i3, String str, String str2) {
        // Both fields are required.
        if (3 != (i3 & 3)) {
            PluginExceptionsKt.throwMissingFieldException(i3, 3, NotificationSerializer.INSTANCE.getDescriptor());
            throw null;
        }
        this.title = str;
        this.body = str2;
    }

    @Override
    public final String toString() {
        return "Notification(title='" + this.title + "', body='" + this.body + "')";
    }
}
