// Stand-in for androidx.work.impl.utils.CancelWorkRunnable: the served library keeps the members called here private or under other
// names, so this plain class has only those members and the types in their signatures.
package androidx.work.impl.utils;

import androidx.work.impl.WorkDatabase;
import androidx.work.impl.WorkManagerImpl;

public final class CancelWorkRunnable {
    public static Object h(WorkManagerImpl workManager, String identifier) { return null; }
    public static Object a(WorkManagerImpl workManager, String identifier) { return null; }
    public static void b(WorkDatabase database, String identifier, WorkManagerImpl workManager) {}
    public static void e(WorkDatabase database, String identifier, WorkManagerImpl workManager) {}
}
