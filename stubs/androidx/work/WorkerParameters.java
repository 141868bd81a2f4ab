// Stand-in for androidx.work.WorkerParameters: the served library keeps the members called here private or under other
// names, so this plain class has only those members and the types in their signatures.
package androidx.work;

public final class WorkerParameters {
    public static final class RuntimeExtras {}
}
