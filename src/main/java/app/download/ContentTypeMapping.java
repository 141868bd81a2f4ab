/*
 * Maps ContentType ordinal 4 to case 1, ordinals 0 to 3 to cases 2 to 5, and ordinal 5 to case 6.
 */
package app.download;

// Ordinal lookup table for switches over ContentType.
public abstract class ContentTypeMapping {
    public static final int[] $EnumSwitchMapping$0;

    static {
        int[] is = new int[ContentType.values().length];
        is[4] = 1;
        is[0] = 2;
        is[1] = 3;
        is[2] = 4;
        is[3] = 5;
        is[5] = 6;
        $EnumSwitchMapping$0 = is;
    }
}
