package app.download;

public final class ModelSerializers {
    /**
     * Returns the shared ModelHolder instance as the serializer.
     */
    public final d1.b_2 serializer() {
        return ModelHolder.INSTANCE;
    }
}
