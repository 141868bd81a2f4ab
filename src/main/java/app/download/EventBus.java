package app.download;

public abstract class EventBus {
    public static long counter;
    public static final V0.e events;
    public static final V0.e commands;

    static {
        // The scope is kept only in this local, so neither collector can be cancelled from outside
        // this block.
        Y0.d scope = T0.D_2.a(T0.U_2.a);
        events = C1.h.a(Integer.MAX_VALUE, null, 6);
        commands = C1.h.a(Integer.MAX_VALUE, null, 6);
        T0.G_2.n(scope, null, null, new EventsCollector(2, null), 3);
        T0.G_2.n(scope, null, null, new CommandsCollector(2, null), 3);
    }
}
