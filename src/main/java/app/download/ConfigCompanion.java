/*
 * Supplies the ConfigSerializer singleton, which TimeoutConfig exposes as its Companion.
 */
package app.download;

import kotlinx.serialization.KSerializer;

public final class ConfigCompanion {
    public final KSerializer serializer() {
        return ConfigSerializer.INSTANCE;
    }
}
