/*
 * Exposes the SettingsSerializer singleton as a KSerializer on each call.
 */
package app.download;

import kotlinx.serialization.KSerializer;

public final class SettingsSerializers {
    public final KSerializer serializer() {
        return SettingsSerializer.INSTANCE;
    }
}
