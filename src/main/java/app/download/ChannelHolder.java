package app.download;

import io.flutter.plugin.common.MethodChannel;

public abstract class ChannelHolder {
    /**
     * Not final, and it stays null until assigned.
     */
    public static MethodChannel channel;
    public static final ChannelHandler handler = new ChannelHandler();
    public static final c1.g pending = new c1.g();
}
