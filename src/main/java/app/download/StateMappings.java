package app.download;

// Ordinal lookup table for switches over StatusType.
public abstract class StateMappings {
    public static final int[] $EnumSwitchMapping$0;

    static {
        // StatusType ordinals 0 to 4 map to cases 1 to 5 in order. Any later ordinal stays 0.
        int[] is = new int[StatusType.values().length];
        is[0] = 1;
        is[1] = 2;
        is[2] = 3;
        is[3] = 4;
        is[4] = 5;
        $EnumSwitchMapping$0 = is;
    }
}
