/*
 * Chooses one of three orderings by kind: SortEntry by sortKey, m1.h by field a, or views by top
 * edge.
 */
package app.download;

import android.view.View;

import java.util.Comparator;

import kotlin.comparisons.ComparisonsKt;

public final class SortComparator implements Comparator {
    public final int kind;

    public SortComparator(int kind) {
        this.kind = kind;
    }

    @Override
    public final int compare(Object first, Object second) {
        switch (this.kind) {
            case 0:
                // compareValues orders a null key before any non-null key.
                return ComparisonsKt.compareValues(((SortEntry) first).sortKey, ((SortEntry) second).sortKey);
            case 1:
                return ComparisonsKt.compareValues(((m1.h) first).a, ((m1.h) second).a);
            default:
                // Any kind other than 0 and 1 lands here, ordering views by the difference of
                // their tops.
                return ((View) first).getTop() - ((View) second).getTop();
        }
    }
}
