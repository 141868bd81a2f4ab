/*
 * Wraps a string-or-list argument and an int so that a later caller can supply the last argument
 * and get the result of one static target. The selector is chosen at construction, and invoke
 * dispatches on it.
 */
package androidx.work.impl.model;

import androidx.room.AmbiguousColumnResolver;
import androidx.sqlite.SQLiteConnection;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import kotlin.jvm.functions.Function1;

public final class IdQueryFunction implements Function1 {
    public final int kind;
    public final int intArgument;
    public final Serializable argument;

    /**
     * General constructor, with kind last. The second constructor below fixes kind at 2.
     */
    public IdQueryFunction(Serializable argument, int intArgument, int kind) {
        this.kind = kind;
        this.argument = argument;
        this.intArgument = intArgument;
    }

    @Override // kotlin.jvm.functions.Function1
    public final Object invoke(Object obj) {
        // For kinds 0 to 3, argument must be a String and obj a SQLiteConnection. Any other kind
        // expects an ArrayList argument and a List obj, or the casts throw.
        switch (this.kind) {
            case 0:
                return SystemIdInfoDao_Impl.a((String) this.argument, this.intArgument, (SQLiteConnection) obj);
            case 1:
                return SystemIdInfoDao_Impl.d((String) this.argument, this.intArgument, (SQLiteConnection) obj);
            case 2:
                return WorkSpecDao_Impl.f((String) this.argument, this.intArgument, (SQLiteConnection) obj);
            case 3:
                return WorkSpecDao_Impl.A((String) this.argument, this.intArgument, (SQLiteConnection) obj);
            default:
                return AmbiguousColumnResolver.a((ArrayList) this.argument, this.intArgument, (List) obj);
        }
    }

    /**
     * Takes the int before the String, the reverse of the general constructor, and always sets
     * kind to 2.
     */
    public IdQueryFunction(int intArgument, String argument) {
        this.kind = 2;
        this.intArgument = intArgument;
        this.argument = argument;
    }
}
