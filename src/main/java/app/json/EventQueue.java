/*
 * Provides a singleton subclass of Iy whose inherited field b starts as an empty ArrayDeque.
 */
package app.json;

import com.google.android.gms.internal.ads.Iy;

import kotlin.collections.ArrayDeque;

public final class EventQueue extends Iy {
    public static final EventQueue INSTANCE;

    static {
        EventQueue queue = new EventQueue();
        queue.b = new ArrayDeque<>();
        INSTANCE = queue;
    }
}
