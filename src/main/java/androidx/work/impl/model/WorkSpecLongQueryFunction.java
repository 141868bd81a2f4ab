/*
 * Binds a SQL string and a long so that a caller can supply only the connection. Kind selects s
 * for 0, y for 1 and w otherwise.
 */
package androidx.work.impl.model;

import androidx.sqlite.SQLiteConnection;

import kotlin.jvm.functions.Function1;

public final class WorkSpecLongQueryFunction implements Function1 {
    public final int kind;
    public final long value;
    public final String sql;

    /**
     * Parameter order is kind, sql, value, unlike the sibling functions that take kind last.
     */
    public WorkSpecLongQueryFunction(int kind, String sql, long value) {
        this.kind = kind;
        this.value = value;
        this.sql = sql;
    }

    @Override // kotlin.jvm.functions.Function1
    public final Object invoke(Object obj) {
        // Cast before the switch, so a non-SQLiteConnection argument fails for every kind.
        SQLiteConnection connection = (SQLiteConnection) obj;
        switch (this.kind) {
            case 0:
                return WorkSpecDao_Impl.s(this.sql, this.value, connection);
            case 1:
                return WorkSpecDao_Impl.y(this.sql, this.value, connection);
            default:
                return WorkSpecDao_Impl.w(this.sql, this.value, connection);
        }
    }
}
