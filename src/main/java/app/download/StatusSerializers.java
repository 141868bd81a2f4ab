package app.download;

import kotlinx.serialization.KSerializer;

public final class StatusSerializers {
    /**
     * Reads StatusType.lazySerializer on each call and casts the result to KSerializer.
     */
    public final KSerializer serializer() {
        return (KSerializer) StatusType.lazySerializer.getValue();
    }
}
