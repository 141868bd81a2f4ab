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

    public TimeoutConfig(int i3, Long l3, Long l4, Long l5, TimeoutSettings timeoutSettings) {
        // All four fields are required.
        if (15 != (i3 & 15)) {
            PluginExceptionsKt.throwMissingFieldException(i3, 15, ConfigSerializer.INSTANCE.getDescriptor());
            throw null;
        }
        this.startTime = l3;
        this.endTime = l4;
        this.timeout = l5;
        this.settings = timeoutSettings;
    }
}
