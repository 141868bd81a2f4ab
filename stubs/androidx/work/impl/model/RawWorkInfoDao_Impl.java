// Stand-in for androidx.work.impl.model.RawWorkInfoDao_Impl: the served library keeps the members called here private or under other
// names, so this plain class has only those members and the types in their signatures.
package androidx.work.impl.model;

import androidx.collection.ArrayMap;
import androidx.room.RoomRawQuery;
import androidx.sqlite.SQLiteConnection;

public final class RawWorkInfoDao_Impl {
    public static Object e(RawWorkInfoDao_Impl dao, SQLiteConnection connection, ArrayMap map) { return null; }
    public static Object a(RawWorkInfoDao_Impl dao, SQLiteConnection connection, ArrayMap map) { return null; }
    public static Object d(String sql, RoomRawQuery query, RawWorkInfoDao_Impl dao, SQLiteConnection connection) { return WorkSpecDao_Impl.run(connection, sql); }
    public static Object b(String sql, RoomRawQuery query, RawWorkInfoDao_Impl dao, SQLiteConnection connection) { return WorkSpecDao_Impl.run(connection, sql); }
    public static Object c(String sql, RoomRawQuery query, RawWorkInfoDao_Impl dao, SQLiteConnection connection) { return WorkSpecDao_Impl.run(connection, sql); }
}
