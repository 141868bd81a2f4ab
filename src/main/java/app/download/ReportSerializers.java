/*
 * Exposes the ReportSerializer singleton as a KSerializer on each call.
 */
package app.download;

import kotlinx.serialization.KSerializer;

public final class ReportSerializers {
    public final KSerializer serializer() {
        return ReportSerializer.INSTANCE;
    }
}
