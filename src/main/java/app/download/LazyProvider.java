package app.download;

import kotlin.jvm.functions.Function0;

import net.taltenex.android.XRayServiceManager;

public final class LazyProvider implements Function0 {
    public final int kind;

    public LazyProvider(int kind) {
        this.kind = kind;
    }

    @Override
    public final Object invoke() {
        // Kind 0 builds the "Updates" group. Every other kind, not just 1, creates a core
        // controller. Each call builds a new object.
        switch (this.kind) {
            case 0:
                return new SectionGroup("Updates", new SectionCallback(6), new SectionCallback(7));
            default:
                return XRayServiceManager.INSTANCE.createCoreController();
        }
    }
}
