package app.download;

public final class StatusSerializers {
    /**
     * Reads StatusType.lazySerializer on each call and casts the result to d1.b_2.
     */
    public final d1.b_2 serializer() {
        return (d1.b_2) StatusType.lazySerializer.getValue();
    }
}
