package app.download;

public final class ConfigCompanion {
    /**
     * Hands out the one ConfigSerializer instance used for TimeoutConfig.
     */
    public final d1.b_2 serializer() {
        return ConfigSerializer.INSTANCE;
    }
}
