/*
 * Exposes the PayloadSerializer singleton as a KSerializer on each call.
 */
package app.download;

import kotlinx.serialization.KSerializer;

public final class PayloadSerializers {
    public final KSerializer serializer() {
        return PayloadSerializer.INSTANCE;
    }
}
