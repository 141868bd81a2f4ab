package app.download;

import kotlinx.serialization.KSerializer;

public final class TokenSerializers {
    /**
     * Returns the shared TokenHolder instance as the serializer.
     */
    public final KSerializer serializer() {
        return TokenHolder.INSTANCE;
    }
}
