/*
 * Captures a SQL string, a list and a dao. When invoked with a SQLiteConnection, it forwards them,
 * followed by that connection, to one static target picked by kind.
 */
package androidx.work.impl.model;

import androidx.sqlite.SQLiteConnection;

import java.util.List;

import kotlin.jvm.functions.Function1;

public final class WorkSpecListQueryFunction implements Function1 {
    public final int kind;
    public final String sql;
    public final List list;
    public final WorkSpecDao_Impl dao;

    public WorkSpecListQueryFunction(String sql, List list, WorkSpecDao_Impl dao, int kind) {
        this.kind = kind;
        this.sql = sql;
        this.list = list;
        this.dao = dao;
    }

    @Override // kotlin.jvm.functions.Function1
    public final Object invoke(Object obj) {
        // Kind 0 selects K and 1 selects L. Every other value, including negatives, selects M. The
        // list is forwarded as given, not copied here.
        switch (this.kind) {
            case 0:
                return WorkSpecDao_Impl.K(this.sql, this.list, this.dao, (SQLiteConnection) obj);
            case 1:
                return WorkSpecDao_Impl.L(this.sql, this.list, this.dao, (SQLiteConnection) obj);
            default:
                return WorkSpecDao_Impl.M(this.sql, this.list, this.dao, (SQLiteConnection) obj);
        }
    }
}
