/*
 * Captures a SQL string and a dao. When invoked with a SQLiteConnection, it forwards the string,
 * the dao and the connection, in that order, to one of seven static targets. Kinds 0 to 5 each map
 * to one target.
 */
package androidx.work.impl.model;

import androidx.sqlite.SQLiteConnection;

import kotlin.jvm.functions.Function1;

public final class WorkSpecQueryFunction implements Function1 {
    public final int kind;
    public final String sql;
    public final WorkSpecDao_Impl dao;

    public WorkSpecQueryFunction(String sql, WorkSpecDao_Impl dao, int kind) {
        this.kind = kind;
        this.sql = sql;
        this.dao = dao;
    }

    @Override // kotlin.jvm.functions.Function1
    public final Object invoke(Object obj) {
        // Mapping: 0 to N, 1 to G, 2 to Q, 3 to P, 4 to J and 5 to m. Any other value, including
        // negatives, falls to S. Inserting a new kind therefore means adding a case above the
        // default.
        switch (this.kind) {
            case 0:
                return WorkSpecDao_Impl.N(this.sql, this.dao, (SQLiteConnection) obj);
            case 1:
                return WorkSpecDao_Impl.G(this.sql, this.dao, (SQLiteConnection) obj);
            case 2:
                return WorkSpecDao_Impl.Q(this.sql, this.dao, (SQLiteConnection) obj);
            case 3:
                return WorkSpecDao_Impl.P(this.sql, this.dao, (SQLiteConnection) obj);
            case 4:
                return WorkSpecDao_Impl.J(this.sql, this.dao, (SQLiteConnection) obj);
            case 5:
                return WorkSpecDao_Impl.m(this.sql, this.dao, (SQLiteConnection) obj);
            default:
                return WorkSpecDao_Impl.S(this.sql, this.dao, (SQLiteConnection) obj);
        }
    }
}
