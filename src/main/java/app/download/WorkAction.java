/*
 * An enum of eight constants with an ActionCompanion companion and a lazily built serializer that
 * writes each constant as its exact name.
 */
package app.download;

import kotlin.Lazy;
import kotlinx.serialization.KSerializer;

public enum WorkAction {
    enqueue, cancel, pause, resume, retry, reset, query, remove;

    public static final ActionCompanion Companion = new ActionCompanion();
    public static final Lazy<KSerializer<WorkAction>> lazySerializer = EnumSerializers.lazyOf("app.download.WorkAction", values());
}
