package app.download;

public final class NotificationConfigCompanion {
    /**
     * Hands out the one NotificationConfigSerializer instance for NotificationConfig.
     */
    public final d1.b_2 serializer() {
        return NotificationConfigSerializer.INSTANCE;
    }
}
