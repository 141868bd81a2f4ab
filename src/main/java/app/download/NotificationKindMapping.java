package app.download;

// Ordinal lookup table for switches over NotificationKind.
public abstract class NotificationKindMapping {
    public static final int[] $EnumSwitchMapping$0;

    static {
        // Each index is a constant's ordinal and each value a case number. Unmapped ordinals stay
        // 0.
        int[] is = new int[NotificationKind.values().length];
        is[0] = 1;
        is[1] = 2;
        $EnumSwitchMapping$0 = is;
    }
}
