// Stand-in for androidx.work.impl.model.WorkSpec: the served library keeps the members called here private or under other
// names, so this plain class has only those members and the types in their signatures.
package androidx.work.impl.model;

public class WorkSpec {}
