/*
 * Holds process-wide static state: a settable method channel, one ChannelHandler instance, and a
 * mutex that starts unlocked.
 */
package app.download;

import io.flutter.plugin.common.MethodChannel;

import kotlinx.coroutines.sync.Mutex;
import kotlinx.coroutines.sync.MutexKt;

public abstract class ChannelHolder {
    public static MethodChannel channel;
    public static final ChannelHandler handler = new ChannelHandler();
    public static final Mutex pending = MutexKt.Mutex(false);
}
