// Stand-in for m1.h, a renamed outside class that SortComparator orders by its key: the served library keeps the members called here private or under other
// names, so this plain class has only those members and the types in their signatures.
package m1;

public class h {
    public final Comparable a;

    public h(Comparable a) {
        this.a = a;
    }
}
