/*
 * An enum of eight constants with a StatusSerializers companion and a lazily built serializer that
 * writes each constant as its exact name.
 */
package app.download;

import kotlin.Lazy;
import kotlinx.serialization.KSerializer;

public enum StatusType {
    enqueued, running, complete, notFound, failed, canceled, waitingToRetry, paused;

    public static final StatusSerializers Companion = new StatusSerializers();
    public static final Lazy<KSerializer<StatusType>> lazySerializer = EnumSerializers.lazyOf("app.download.StatusType", values());
}
