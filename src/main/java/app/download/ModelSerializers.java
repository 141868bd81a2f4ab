/*
 * Exposes the ModelHolder singleton as a KSerializer on each call.
 */
package app.download;

import kotlinx.serialization.KSerializer;

public final class ModelSerializers {
    public final KSerializer serializer() {
        return ModelHolder.INSTANCE;
    }
}
