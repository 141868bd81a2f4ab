/*
 * Defers a call with a WorkManagerImpl and a string until invoke, returning whatever the chosen
 * target returns. Which target runs depends only on which constructor built the instance.
 */
package androidx.work.impl.utils;

import androidx.work.impl.WorkManagerImpl;

import kotlin.jvm.functions.Function0;

public final class WorkCancelSupplier implements Function0 {
    public final int kind;
    public final WorkManagerImpl workManager;
    public final String identifier;

    /**
     * The manager-first parameter order sets kind 0, which routes invoke to h.
     */
    public WorkCancelSupplier(WorkManagerImpl workManager, String identifier) {
        this.kind = 0;
        this.workManager = workManager;
        this.identifier = identifier;
    }

    @Override // kotlin.jvm.functions.Function0
    public final Object invoke() {
        // Both branches pass the manager before the identifier, whichever constructor stored them.
        switch (this.kind) {
            case 0:
                return CancelWorkRunnable.h(this.workManager, this.identifier);
            default:
                return CancelWorkRunnable.a(this.workManager, this.identifier);
        }
    }

    /**
     * The identifier-first parameter order sets kind 1, which routes invoke to a. Swapping
     * argument order at a call site therefore changes which target runs.
     */
    public WorkCancelSupplier(String identifier, WorkManagerImpl workManager) {
        this.kind = 1;
        this.identifier = identifier;
        this.workManager = workManager;
    }
}
