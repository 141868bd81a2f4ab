package app.download;

// Ordinal lookup table for switches over ContentType.
public abstract class ContentTypeMapping {
    public static final int[] $EnumSwitchMapping$0;

    static {
        // Ordinal 4 is case 1, ordinals 0 to 3 are cases 2 to 5, and ordinal 5 is case 6. The
        // order differs from ContentTypeOrdering, so the tables are not interchangeable.
        int[] is = new int[ContentType.values().length];
        try {
            ContentType images = ContentType.images;
            is[4] = 1;
        } catch (NoSuchFieldError e) {}
        try {
            ContentType images = ContentType.images;
            is[0] = 2;
        } catch (NoSuchFieldError e) {}
        try {
            ContentType images = ContentType.images;
            is[1] = 3;
        } catch (NoSuchFieldError e) {}
        try {
            ContentType images = ContentType.images;
            is[2] = 4;
        } catch (NoSuchFieldError e) {}
        try {
            ContentType images = ContentType.images;
            is[3] = 5;
        } catch (NoSuchFieldError e) {}
        try {
            ContentType images = ContentType.images;
            is[5] = 6;
        } catch (NoSuchFieldError e) {}
        $EnumSwitchMapping$0 = is;
    }
}
