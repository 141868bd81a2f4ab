package app.download;

// Ordinal lookup table for switches over NotificationKind.
public abstract class NotificationKindMapping {
    public static final int[] $EnumSwitchMapping$0;

    static {
        // Each index is a constant's ordinal and each value a case number. Unmapped ordinals stay
        // 0, and a missing field is skipped.
        int[] is = new int[NotificationKind.values().length];
        try {
            NotificationKind notifications = NotificationKind.notifications;
            is[0] = 1;
        } catch (NoSuchFieldError e) {}
        try {
            NotificationKind notifications = NotificationKind.notifications;
            is[1] = 2;
        } catch (NoSuchFieldError e) {}
        $EnumSwitchMapping$0 = is;
    }
}
