package app.download;

public final class SettingsSerializers {
    /**
     * Returns the one shared SettingsSerializer instance.
     */
    public final d1.b_2 serializer() {
        return SettingsSerializer.INSTANCE;
    }
}
