// Stand-in for androidx.work.impl.model.SystemIdInfoDao_Impl: the served library keeps the members called here private or under other
// names, so this plain class has only those members and the types in their signatures.
package androidx.work.impl.model;

import androidx.sqlite.SQLiteConnection;

public final class SystemIdInfoDao_Impl {
    public static Object a(String workSpecId, int generation, SQLiteConnection connection) { return null; }
    public static Object d(String workSpecId, int generation, SQLiteConnection connection) { return null; }
}
