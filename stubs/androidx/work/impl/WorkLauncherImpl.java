// Stand-in for androidx.work.impl.WorkLauncherImpl: the served library keeps the members called here private or under other
// names, so this plain class has only those members and the types in their signatures.
package androidx.work.impl;

import androidx.work.WorkerParameters;

public class WorkLauncherImpl {
    public static void a(WorkLauncherImpl launcher, StartStopToken token, WorkerParameters.RuntimeExtras extras) {}
}
