/*
 * Maps ContentType ordinals 0 to 3 to cases 1 to 4, then ordinal 5 to case 5 and ordinal 4 to case
 * 6.
 */
package app.download;

// Ordinal lookup table for switches over ContentType.
public abstract class ContentTypeOrdering {
    public static final int[] $EnumSwitchMapping$0;

    static {
        int[] is = new int[ContentType.values().length];
        is[0] = 1;
        is[1] = 2;
        is[2] = 3;
        is[3] = 4;
        is[5] = 5;
        is[4] = 6;
        $EnumSwitchMapping$0 = is;
    }
}
