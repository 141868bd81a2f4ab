package app.download;

public final class PayloadSerializers {
    /**
     * Returns the one shared PayloadSerializer instance.
     */
    public final d1.b_2 serializer() {
        return PayloadSerializer.INSTANCE;
    }
}
