/*
 * Holds a database, a string and a manager so that they can be handed to an executor as a
 * Runnable. Kind 0 calls b, and any other kind calls e.
 */
package androidx.work.impl.utils;

import androidx.work.impl.WorkDatabase;
import androidx.work.impl.WorkManagerImpl;

public final class WorkDatabaseTaskRunnable implements Runnable {
    public final int kind;
    public final WorkDatabase workDatabase;
    public final String identifier;
    public final WorkManagerImpl workManager;

    public WorkDatabaseTaskRunnable(WorkDatabase workDatabase, String identifier, WorkManagerImpl workManager, int kind) {
        this.kind = kind;
        this.workDatabase = workDatabase;
        this.identifier = identifier;
        this.workManager = workManager;
    }

    /**
     * Any value from the chosen call is dropped, since run returns void. Both branches pass
     * database, identifier and manager in that order.
     */
    @Override // java.lang.Runnable
    public final void run() {
        switch (this.kind) {
            case 0:
                CancelWorkRunnable.b(this.workDatabase, this.identifier, this.workManager);
                break;
            default:
                CancelWorkRunnable.e(this.workDatabase, this.identifier, this.workManager);
                break;
        }
    }
}
