/*
 * Returns the NotificationConfigSerializer singleton that NotificationConfig exposes as its
 * Companion.
 */
package app.download;

import kotlinx.serialization.KSerializer;

public final class NotificationConfigCompanion {
    public final KSerializer serializer() {
        return NotificationConfigSerializer.INSTANCE;
    }
}
