package app.download;

public final class ActionCompanion {
    /**
     * Reads WorkAction.lazySerializer on every call, and the cast expects a d1.b_2.
     */
    public final d1.b_2 serializer() {
        return (d1.b_2) WorkAction.lazySerializer.getValue();
    }
}
