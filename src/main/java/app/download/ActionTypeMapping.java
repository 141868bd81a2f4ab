/*
 * Builds ordinal-to-case tables once, at class initialization, so that switches over
 * NotificationType and WorkAction constants can jump to numbered cases.
 */
package app.download;

// Ordinal lookup tables for switches over NotificationType and WorkAction.
public abstract class ActionTypeMapping {
    public static final int[] $EnumSwitchMapping$0;
    public static final int[] $EnumSwitchMapping$1;

    static {
        int[] is = new int[NotificationType.values().length];
        is[0] = 1;
        is[1] = 2;
        is[2] = 3;
        is[3] = 4;
        is[4] = 5;
        $EnumSwitchMapping$0 = is;
        int[] is1 = new int[WorkAction.values().length];
        is1[0] = 1;
        is1[1] = 2;
        is1[2] = 3;
        // WorkAction ordinals 3, 4 and 6, and any past 7, stay 0, so they fall to the default
        // branch.
        is1[7] = 4;
        is1[5] = 5;
        $EnumSwitchMapping$1 = is1;
    }
}
