package app.download;

public final class TokenSerializers {
    /**
     * Returns the shared TokenHolder instance as the serializer.
     */
    public final d1.b_2 serializer() {
        return TokenHolder.INSTANCE;
    }
}
