package app.download;

// Ordinal lookup table for switches over ContentType.
public abstract class ContentTypeOrdering {
    public static final int[] $EnumSwitchMapping$0;

    static {
        // Ordinals 0 to 3 are cases 1 to 4, ordinal 5 is case 5, and ordinal 4 is case 6. Unmapped
        // ordinals stay 0.
        int[] is = new int[ContentType.values().length];
        try {
            ContentType images = ContentType.images;
            is[0] = 1;
        } catch (NoSuchFieldError e) {}
        try {
            ContentType images = ContentType.images;
            is[1] = 2;
        } catch (NoSuchFieldError e) {}
        try {
            ContentType images = ContentType.images;
            is[2] = 3;
        } catch (NoSuchFieldError e) {}
        try {
            ContentType images = ContentType.images;
            is[3] = 4;
        } catch (NoSuchFieldError e) {}
        try {
            ContentType images = ContentType.images;
            is[5] = 5;
        } catch (NoSuchFieldError e) {}
        try {
            ContentType images = ContentType.images;
            is[4] = 6;
        } catch (NoSuchFieldError e) {}
        $EnumSwitchMapping$0 = is;
    }
}
