package app.download;

public final class MarkupSerializers {
    /**
     * Returns the shared MarkupHolder instance as the serializer.
     */
    public final d1.b_2 serializer() {
        return MarkupHolder.INSTANCE;
    }
}
