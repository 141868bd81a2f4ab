package app.download;

import android.view.View;

import java.util.Comparator;

import kotlin.comparisons.ComparisonsKt;

public final class SortComparator implements Comparator {
    public final int kind;

    public SortComparator(int i3) {
        this.kind = i3;
    }

    @Override
    public final int compare(Object t3, Object t4) {
        // Kinds 0 and 1 compare keys, with null ordered first. Any other kind orders views by top
        // edge, ascending.
        switch (this.kind) {
            case 0:
                return ComparisonsKt.compareValues(((SortEntry) t3).sortKey, ((SortEntry) t4).sortKey);
            case 1:
                return ComparisonsKt.compareValues(((m1.h) t3).a, ((m1.h) t4).a);
            default:
                // Views with equal tops compare as 0.
                return ((View) t3).getTop() - ((View) t4).getTop();
        }
    }
}
