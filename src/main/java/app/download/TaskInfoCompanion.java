/*
 * Exposes the TaskInfoSerializer singleton as a KSerializer on each call.
 */
package app.download;

import kotlinx.serialization.KSerializer;

public final class TaskInfoCompanion {
    public final KSerializer serializer() {
        return TaskInfoSerializer.INSTANCE;
    }
}
