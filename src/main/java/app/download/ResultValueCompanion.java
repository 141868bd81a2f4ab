package app.download;

public final class ResultValueCompanion {
    /**
     * Hands out the single shared ResultValueSerializer instance.
     */
    public final d1.b_2 serializer() {
        return ResultValueSerializer.INSTANCE;
    }
}
