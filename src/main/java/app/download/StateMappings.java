package app.download;

// Ordinal lookup table for switches over StatusType.
public abstract class StateMappings {
    public static final int[] $EnumSwitchMapping$0;

    static {
        // StatusType ordinals 0 to 4 map to cases 1 to 5 in order. Any later ordinal stays 0. A
        // failed field lookup skips only its own slot and does not stop class loading.
        int[] is = new int[StatusType.values().length];
        try {
            StatusSerializers companion = StatusType.Companion;
            is[0] = 1;
        } catch (NoSuchFieldError e) {}
        try {
            StatusSerializers companion = StatusType.Companion;
            is[1] = 2;
        } catch (NoSuchFieldError e) {}
        try {
            StatusSerializers companion = StatusType.Companion;
            is[2] = 3;
        } catch (NoSuchFieldError e) {}
        try {
            StatusSerializers companion = StatusType.Companion;
            is[3] = 4;
        } catch (NoSuchFieldError e) {}
        try {
            StatusSerializers companion = StatusType.Companion;
            is[4] = 5;
        } catch (NoSuchFieldError e) {}
        $EnumSwitchMapping$0 = is;
    }
}
