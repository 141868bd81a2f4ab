/*
 * Exposes the WorkAction serializer through a companion-style accessor backed by a lazy holder.
 */
package app.download;

import kotlinx.serialization.KSerializer;

public final class ActionCompanion {
    /**
     * Reads WorkAction.lazySerializer on every call.
     */
    public final KSerializer serializer() {
        return WorkAction.lazySerializer.getValue();
    }
}
