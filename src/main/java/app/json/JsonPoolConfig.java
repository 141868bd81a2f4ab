/*
 * Fixes a JSON pool size once, at class load, from a system property.
 */
package app.json;

import kotlin.Result;
import kotlin.ResultKt;
import kotlin.text.StringsKt;

public abstract class JsonPoolConfig {
    public static final int poolSize;

    // Read from a system property; falls back to 2097152 when it is missing or not a number.
    static {
        Object parsed;
        Integer size;
        try {
            String property = System.getProperty("kotlinx.serialization.json.pool.size");
            if (property == null) {
                parsed = null;
            } else {
                parsed = StringsKt.toIntOrNull(property);
            }
        } catch (Throwable th) {
            // Any throwable from reading or parsing the property, such as a security exception,
            // becomes a failure value instead of escaping.
            parsed = ResultKt.createFailure(th);
        }
        // A failure is turned into null here, so any error falls through to the default.
        if (parsed instanceof Result.Failure) {
            parsed = null;
        }
        if (parsed != null) {
            size = (Integer) parsed;
        } else {
            // For example, "4096" yields 4096, while "4k" parses to null and yields 2097152.
            size = 2097152;
        }
        poolSize = size.intValue();
    }
}
