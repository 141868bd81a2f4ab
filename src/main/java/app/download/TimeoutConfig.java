/*
 * Carries a start time, end time, timeout and settings, decoded through a constructor that refuses
 * input lacking any of the four.
 */
package app.download;

import kotlinx.serialization.Serializable;
import kotlinx.serialization.internal.PluginExceptionsKt;

@Serializable
public final class TimeoutConfig {
    public static final ConfigCompanion Companion = new ConfigCompanion();
    public final Long endTime;
    public final TimeoutSettings settings;
    public final Long startTime;
    public final Long timeout;

    public TimeoutConfig(int seen, Long startTime, Long endTime, Long timeout, TimeoutSettings settings) {
        // All four fields are required.
        if (15 != (seen & 15)) {
            PluginExceptionsKt.throwMissingFieldException(seen, 15, ConfigSerializer.INSTANCE.getDescriptor());
            throw null;
        }
        this.startTime = startTime;
        this.endTime = endTime;
        this.timeout = timeout;
        this.settings = settings;
    }
}
