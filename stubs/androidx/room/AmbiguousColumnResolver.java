// Stand-in for androidx.room.AmbiguousColumnResolver: the served library keeps the members called here private or under other
// names, so this plain class has only those members and the types in their signatures.
package androidx.room;

import java.util.ArrayList;
import java.util.List;

public final class AmbiguousColumnResolver {
    public static Object a(ArrayList mapping, int index, List columns) { return null; }
}
