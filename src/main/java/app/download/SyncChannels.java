/*
 * At class initialization, creates two unbounded channels, updates and signals, plus an unlocked
 * mutex, then starts one collector coroutine per channel on the default dispatcher. All three
 * fields are assigned before either collector launches, so a collector that reads them finds them
 * set.
 */
package app.download;

import kotlin.coroutines.EmptyCoroutineContext;
import kotlinx.coroutines.BuildersKt;
import kotlinx.coroutines.CoroutineScope;
import kotlinx.coroutines.CoroutineScopeKt;
import kotlinx.coroutines.CoroutineStart;
import kotlinx.coroutines.Dispatchers;
import kotlinx.coroutines.channels.BufferOverflow;
import kotlinx.coroutines.channels.Channel;
import kotlinx.coroutines.channels.ChannelKt;
import kotlinx.coroutines.sync.Mutex;
import kotlinx.coroutines.sync.MutexKt;

public abstract class SyncChannels {
    public static final Channel updates;
    public static final Channel signals;
    public static final Mutex lock;

    static {
        // The scope is kept only in this local variable, so nothing here can cancel the two
        // collectors later.
        CoroutineScope scope = CoroutineScopeKt.CoroutineScope(Dispatchers.getDefault());
        updates = ChannelKt.Channel(Channel.UNLIMITED, BufferOverflow.SUSPEND, null);
        signals = ChannelKt.Channel(Channel.UNLIMITED, BufferOverflow.SUSPEND, null);
        lock = MutexKt.Mutex(false);
        BuildersKt.launch(scope, EmptyCoroutineContext.INSTANCE, CoroutineStart.DEFAULT, new UpdatesCollector());
        BuildersKt.launch(scope, EmptyCoroutineContext.INSTANCE, CoroutineStart.DEFAULT, new SignalsCollector());
    }
}
