/*
 * A two-constant enum with a lazily built serializer that writes each constant as its name.
 */
package app.download;

import kotlin.Lazy;
import kotlinx.serialization.KSerializer;

public enum ConfigType {
    local, global;

    public static final Lazy<KSerializer<ConfigType>> lazySerializer = EnumSerializers.lazyOf("app.download.ConfigType", values());
}
