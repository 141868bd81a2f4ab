/*
 * Provides the StatusType serializer from the lazily created value that StatusType holds.
 */
package app.download;

import kotlinx.serialization.KSerializer;

public final class StatusSerializers {
    /**
     * Reads StatusType.lazySerializer on each call.
     */
    public final KSerializer serializer() {
        return StatusType.lazySerializer.getValue();
    }
}
