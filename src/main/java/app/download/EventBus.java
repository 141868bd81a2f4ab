/*
 * Creates two unbounded coroutine channels, events and commands, when the class first loads, and
 * starts one collector coroutine per channel on the default dispatcher. Touching either static
 * channel triggers this setup.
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

public abstract class EventBus {
    public static long counter;
    public static final Channel events;
    public static final Channel commands;

    static {
        CoroutineScope scope = CoroutineScopeKt.CoroutineScope(Dispatchers.getDefault());
        // With UNLIMITED capacity, sends never suspend, so the SUSPEND overflow policy never takes
        // effect, and null installs no handler for undelivered elements.
        events = ChannelKt.Channel(Channel.UNLIMITED, BufferOverflow.SUSPEND, null);
        commands = ChannelKt.Channel(Channel.UNLIMITED, BufferOverflow.SUSPEND, null);
        // Both channels are assigned before the collectors launch, so they find the fields already
        // set.
        BuildersKt.launch(scope, EmptyCoroutineContext.INSTANCE, CoroutineStart.DEFAULT, new EventsCollector());
        BuildersKt.launch(scope, EmptyCoroutineContext.INSTANCE, CoroutineStart.DEFAULT, new CommandsCollector());
    }
}
