/*
 * Captures a SQL string, a raw query and a dao. When invoked with a SQLiteConnection, it forwards
 * all four to one static target picked by kind: 0 goes to d, 1 goes to b, and any other value goes
 * to c.
 */
package androidx.work.impl.model;

import androidx.room.RoomRawQuery;
import androidx.sqlite.SQLiteConnection;

import kotlin.jvm.functions.Function1;

public final class RawWorkInfoQueryFunction implements Function1 {
    public final int kind;
    public final String sql;
    public final RoomRawQuery rawQuery;
    public final RawWorkInfoDao_Impl dao;

    public RawWorkInfoQueryFunction(String sql, RoomRawQuery rawQuery, RawWorkInfoDao_Impl dao, int kind) {
        this.kind = kind;
        this.sql = sql;
        this.rawQuery = rawQuery;
        this.dao = dao;
    }

    @Override // kotlin.jvm.functions.Function1
    public final Object invoke(Object obj) {
        // Nothing is cast until a branch is reached, so obj must be a SQLiteConnection whatever
        // the kind, or the cast throws.
        switch (this.kind) {
            case 0:
                return RawWorkInfoDao_Impl.d(this.sql, this.rawQuery, this.dao, (SQLiteConnection) obj);
            case 1:
                return RawWorkInfoDao_Impl.b(this.sql, this.rawQuery, this.dao, (SQLiteConnection) obj);
            default:
                return RawWorkInfoDao_Impl.c(this.sql, this.rawQuery, this.dao, (SQLiteConnection) obj);
        }
    }
}
