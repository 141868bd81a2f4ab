package app.download;

@d1.f
public final class TimeoutConfig {
    public static final ConfigCompanion Companion = new ConfigCompanion();
    public final Long endTime;
    public final TimeoutSettings settings;
    public final Long startTime;
    public final Long timeout;

    public TimeoutConfig(int i3, Long l3, Long l4, Long l5, TimeoutSettings timeoutSettings) {
        // All four fields are required.
        if (15 != (i3 & 15)) {
            h1.h0_2.f(ConfigSerializer.INSTANCE.getDescriptor(), i3, 15);
            throw null;
        }
        this.startTime = l3;
        this.endTime = l4;
        this.timeout = l5;
        this.settings = timeoutSettings;
    }
}
