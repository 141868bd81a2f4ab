/*
 * Maps ENQUEUED to case 1 and RUNNING to case 2, leaving every other WorkInfo state at 0.
 */
package app.download;

import androidx.work.WorkInfo;

// Ordinal lookup table for switches over WorkInfo.State.
public abstract class WorkStateMapping {
    public static final int[] $EnumSwitchMapping$0;

    static {
        int[] is = new int[WorkInfo.State.values().length];
        // Each entry has its own try, so a constant missing at runtime leaves only that entry
        // unset.
        try {
            is[WorkInfo.State.ENQUEUED.ordinal()] = 1;
        } catch (NoSuchFieldError e) {}
        try {
            is[WorkInfo.State.RUNNING.ordinal()] = 2;
        } catch (NoSuchFieldError e) {}
        $EnumSwitchMapping$0 = is;
    }
}
