package app.json;

import kotlin.Result;
import kotlin.ResultKt;
import kotlin.text.StringsKt;

public abstract class JsonPoolConfig {
    public static final int poolSize;

    // Read from a system property; falls back to 2097152 when it is missing or not a number.
    static {
        Object buildStringBuilder;
        Integer num;
        Integer num2;
        try {
            Result.Companion companion = Result.Companion;
            String property = System.getProperty("kotlinx.serialization.json.pool.size");
            if (property == null) {
                num = null;
            } else {
                num = StringsKt.toIntOrNull(property);
            }
            buildStringBuilder = num;
        } catch (Throwable th) {
            Result.Companion companion2 = Result.Companion;
            buildStringBuilder = ResultKt.createFailure(th);
        }
        if (buildStringBuilder instanceof Result.Failure) {
            buildStringBuilder = null;
        }
        if (buildStringBuilder != null) {
            num2 = (Integer) buildStringBuilder;
        } else {
            num2 = 2097152;
        }
        // For example, "abc" gives 2097152 and "-1" gives -1.
        poolSize = num2.intValue();
    }
}
