package app.download;

import kotlinx.serialization.KSerializer;

public final class ActionCompanion {
    /**
     * Reads WorkAction.lazySerializer on every call, and the cast expects a KSerializer.
     */
    public final KSerializer serializer() {
        return (KSerializer) WorkAction.lazySerializer.getValue();
    }
}
