package app.download;

public final class ReportSerializers {
    /**
     * Returns the one shared ReportSerializer instance.
     */
    public final d1.b_2 serializer() {
        return ReportSerializer.INSTANCE;
    }
}
