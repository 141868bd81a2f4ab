/*
 * Exposes the MarkupHolder singleton as a KSerializer on each call.
 */
package app.download;

import kotlinx.serialization.KSerializer;

public final class MarkupSerializers {
    public final KSerializer serializer() {
        return MarkupHolder.INSTANCE;
    }
}
