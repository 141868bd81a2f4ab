/*
 * Binds a dao and a WorkSpec, then passes both with the invoking connection to one of two static
 * targets: b for kind 0, t otherwise.
 */
package androidx.work.impl.model;

import androidx.sqlite.SQLiteConnection;

import kotlin.jvm.functions.Function1;

public final class WorkSpecWriteFunction implements Function1 {
    public final int kind;
    public final WorkSpecDao_Impl dao;
    public final WorkSpec workSpec;

    public WorkSpecWriteFunction(WorkSpecDao_Impl dao, WorkSpec workSpec, int kind) {
        this.kind = kind;
        this.dao = dao;
        this.workSpec = workSpec;
    }

    @Override // kotlin.jvm.functions.Function1
    public final Object invoke(Object obj) {
        // A non-SQLiteConnection argument throws here, before either branch is reached.
        SQLiteConnection connection = (SQLiteConnection) obj;
        switch (this.kind) {
            case 0:
                return WorkSpecDao_Impl.b(this.dao, this.workSpec, connection);
            default:
                return WorkSpecDao_Impl.t(this.dao, this.workSpec, connection);
        }
    }
}
