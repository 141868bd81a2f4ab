/*
 * Exposes the ResultValueSerializer singleton as a KSerializer on each call.
 */
package app.download;

import kotlinx.serialization.KSerializer;

public final class ResultValueCompanion {
    public final KSerializer serializer() {
        return ResultValueSerializer.INSTANCE;
    }
}
