package app.download;

import kotlinx.serialization.KSerializer;

public final class ConfigSerializers {
    /**
     * Reads ConfigType.lazySerializer on each call and casts the result to KSerializer.
     */
    public final KSerializer serializer() {
        return (KSerializer) ConfigType.lazySerializer.getValue();
    }
}
