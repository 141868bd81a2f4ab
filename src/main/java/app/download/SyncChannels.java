package app.download;

public abstract class SyncChannels {
    public static final V0.e updates;
    public static final V0.e signals;
    public static final c1.g lock;

    static {
        // The scope lives only in this local, so both collectors run with no outside handle to
        // cancel them.
        Y0.d scope = T0.D_2.a(T0.U_2.a);
        updates = C1.h.a(Integer.MAX_VALUE, null, 6);
        signals = C1.h.a(Integer.MAX_VALUE, null, 6);
        lock = new c1.g();
        T0.G_2.n(scope, null, null, new UpdatesCollector(2, null), 3);
        T0.G_2.n(scope, null, null, new SignalsCollector(2, null), 3);
    }
}
