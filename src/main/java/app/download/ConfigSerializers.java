/*
 * Hands out the ConfigType serializer from the lazy holder that ConfigType keeps.
 */
package app.download;

import kotlinx.serialization.KSerializer;

public final class ConfigSerializers {
    /**
     * Reads ConfigType.lazySerializer on each call.
     */
    public final KSerializer serializer() {
        return ConfigType.lazySerializer.getValue();
    }
}
