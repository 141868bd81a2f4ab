/*
 * Pairs a dao with an open connection so that only the map needs supplying when invoked. Kind 0
 * routes to e, and any other kind routes to a.
 */
package androidx.work.impl.model;

import androidx.collection.ArrayMap;
import androidx.sqlite.SQLiteConnection;

import kotlin.jvm.functions.Function1;

public final class RawWorkInfoMapFunction implements Function1 {
    public final int kind;
    public final SQLiteConnection connection;
    public final RawWorkInfoDao_Impl dao;

    public RawWorkInfoMapFunction(RawWorkInfoDao_Impl dao, SQLiteConnection connection, int kind) {
        this.kind = kind;
        this.dao = dao;
        this.connection = connection;
    }

    @Override // kotlin.jvm.functions.Function1
    public final Object invoke(Object obj) {
        // Cast before the switch, so a non-ArrayMap input throws for every kind. The dao, then the
        // connection, then the map are passed in that order.
        ArrayMap arrayMap = (ArrayMap) obj;
        switch (this.kind) {
            case 0:
                return RawWorkInfoDao_Impl.e(this.dao, this.connection, arrayMap);
            default:
                return RawWorkInfoDao_Impl.a(this.dao, this.connection, arrayMap);
        }
    }
}
