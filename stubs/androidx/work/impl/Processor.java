// Stand-in for androidx.work.impl.Processor: the served library keeps the members called here private or under other
// names, so this plain class has only those members and the types in their signatures.
package androidx.work.impl;

public class Processor {
    public static void c(Processor processor, J0.a id, WorkerWrapper wrapper) {}
}
