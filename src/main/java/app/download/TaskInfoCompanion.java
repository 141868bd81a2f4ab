package app.download;

public final class TaskInfoCompanion {
    /**
     * Hands out the shared TaskInfoSerializer instance rather than a new one.
     */
    public final d1.b_2 serializer() {
        return TaskInfoSerializer.INSTANCE;
    }
}
