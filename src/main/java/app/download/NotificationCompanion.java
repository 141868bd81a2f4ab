package app.download;

public final class NotificationCompanion {
    /**
     * Hands out the shared NotificationSerializer for Notification2.
     */
    public final d1.b_2 serializer() {
        return NotificationSerializer.INSTANCE;
    }
}
