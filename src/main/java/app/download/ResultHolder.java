/*
 * Holds a static pending method-channel result and an initialization flag.
 */
package app.download;

import io.flutter.plugin.common.MethodChannel;

public abstract class ResultHolder {
    public static MethodChannel.Result pendingResult;
    public static boolean initialized;
}
