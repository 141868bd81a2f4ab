// Stand-in for androidx.work.WorkInfo: the served library keeps the members called here private or under other
// names, so this plain class has only those members and the types in their signatures.
package androidx.work;

public final class WorkInfo {
    public enum State { ENQUEUED, RUNNING, SUCCEEDED, FAILED, BLOCKED, CANCELLED }
}
