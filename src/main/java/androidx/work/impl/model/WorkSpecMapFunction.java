/*
 * Pairs a dao with a connection, then applies one of two static targets to the ArrayMap it is
 * invoked with. Kind 0 picks q, and any other kind picks n.
 */
package androidx.work.impl.model;

import androidx.collection.ArrayMap;
import androidx.sqlite.SQLiteConnection;

import kotlin.jvm.functions.Function1;

public final class WorkSpecMapFunction implements Function1 {
    public final int kind;
    public final SQLiteConnection connection;
    public final WorkSpecDao_Impl dao;

    public WorkSpecMapFunction(WorkSpecDao_Impl dao, SQLiteConnection connection, int kind) {
        this.kind = kind;
        this.dao = dao;
        this.connection = connection;
    }

    @Override // kotlin.jvm.functions.Function1
    public final Object invoke(Object obj) {
        // The cast happens up front, so a wrong input type throws before any branch runs.
        ArrayMap arrayMap = (ArrayMap) obj;
        switch (this.kind) {
            case 0:
                return WorkSpecDao_Impl.q(this.dao, this.connection, arrayMap);
            default:
                return WorkSpecDao_Impl.n(this.dao, this.connection, arrayMap);
        }
    }
}
