/*
 * Hand-written kotlinx.serialization serializers. FieldSerializer maps a fixed field list to a
 * class descriptor, so the element index, the array slot and the bit in the seen mask are the same
 * number. Subclasses only build the object and list its values in that order. TimeoutSettings
 * travels as a bare string-to-long map, the JsonElement serializers pass JSON through unchanged,
 * and EnumSerializers gives the Java enums a lazily built string serializer.
 */
package app.download

import kotlinx.serialization.KSerializer
import kotlinx.serialization.SerializationException
import kotlinx.serialization.builtins.MapSerializer
import kotlinx.serialization.builtins.nullable
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.descriptors.PrimitiveKind
import kotlinx.serialization.descriptors.PrimitiveSerialDescriptor
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.descriptors.buildClassSerialDescriptor
import kotlinx.serialization.encoding.CompositeDecoder
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import kotlinx.serialization.json.JsonElement

/**
 * A serializer over named fields: decoding records each field it meets in a seen mask and hands
 * mask and values to the class's seen-mask constructor, which rejects a missing required field.
 */
abstract class FieldSerializer<T>(name: String, private val fields: List<Pair<String, KSerializer<*>>>) : KSerializer<T> {
    /**
     * Elements are declared in the order of fields, which fixes every index used by deserialize,
     * serialize, create and values.
     */
    override val descriptor: SerialDescriptor = buildClassSerialDescriptor(name) {
        fields.forEach { (field, serializer) -> element(field, serializer.descriptor) }
    }

    protected abstract fun create(seen: Int, values: Array<Any?>): T
    protected abstract fun values(value: T): List<Any?>

    override fun deserialize(decoder: Decoder): T {
        val input = decoder.beginStructure(descriptor)
        val values = arrayOfNulls<Any?>(fields.size)
        var seen = 0
        while (true) {
            // Fields may arrive in any order; each index says which slot to fill. A field repeated
            // in the input overwrites the earlier value and sets the same bit.
            val index = input.decodeElementIndex(descriptor)
            if (index == CompositeDecoder.DECODE_DONE) break
            // An index outside the field list is rejected before it could be written past the
            // array.
            if (index !in fields.indices) throw SerializationException("Unexpected index $index")
            values[index] = input.decodeSerializableElement(descriptor, index, fields[index].second)
            // Example for NotificationSerializer: input with only body gives index 1, so seen = 1
            // shl 1 = 2 and values = [null, body].
            seen = seen or (1 shl index)
        }
        input.endStructure(descriptor)
        // The structure is ended before create runs, so a check made in create fails only after
        // the whole object has been read.
        return create(seen, values)
    }

    @Suppress("UNCHECKED_CAST")
    override fun serialize(encoder: Encoder, value: T) {
        val output = encoder.beginStructure(descriptor)
        // values must list the fields in the order of fields; each one is written with that
        // field's serializer, cast so that any value type fits.
        values(value).forEachIndexed { index, field ->
            output.encodeSerializableElement(descriptor, index, fields[index].second as KSerializer<Any?>, field)
        }
        output.endStructure(descriptor)
    }
}

object NotificationSerializer : FieldSerializer<Notification2>(
    "app.download.Notification", listOf("title" to String.serializer(), "body" to String.serializer())
) {
    override fun create(seen: Int, values: Array<Any?>) = Notification2(seen, values[0] as String?, values[1] as String?)
    override fun values(value: Notification2) = listOf(value.title, value.body)
}

/** Per-kind timeouts in milliseconds, as the settings of a TimeoutConfig. */
class TimeoutSettings(val timeouts: Map<String, Long>)

private object TimeoutSettingsSerializer : KSerializer<TimeoutSettings> {
    /**
     * The descriptor is the map's own, so settings appear in JSON as a plain object such as {"a":
     * 5000}, not wrapped in a class.
     */
    private val map = MapSerializer(String.serializer(), Long.serializer())
    override val descriptor = map.descriptor
    override fun deserialize(decoder: Decoder) = TimeoutSettings(decoder.decodeSerializableValue(map))
    override fun serialize(encoder: Encoder, value: TimeoutSettings) = encoder.encodeSerializableValue(map, value.timeouts)
}

object ConfigSerializer : FieldSerializer<TimeoutConfig>(
    "app.download.TimeoutConfig",
    listOf(
        "startTime" to Long.serializer().nullable,
        "endTime" to Long.serializer().nullable,
        "timeout" to Long.serializer().nullable,
        "settings" to TimeoutSettingsSerializer.nullable
    )
) {
    /**
     * All four fields are nullable; {"timeout": 5000} gives seen = 1 shl 2 = 4 and a config with
     * only timeout set.
     */
    override fun create(seen: Int, values: Array<Any?>) =
        TimeoutConfig(seen, values[0] as Long?, values[1] as Long?, values[2] as Long?, values[3] as TimeoutSettings?)
    override fun values(value: TimeoutConfig) = listOf(value.startTime, value.endTime, value.timeout, value.settings)
}

object NotificationConfigSerializer : FieldSerializer<NotificationConfig>(
    "app.download.NotificationConfig",
    listOf("running", "complete", "error", "paused", "cancelled").map { it to NotificationSerializer.nullable } +
        listOf("progressBar" to Boolean.serializer(), "tapOpensFile" to Boolean.serializer(), "groupNotificationId" to String.serializer())
) {
    // An absent progressBar or tapOpensFile becomes false here, while an absent
    // groupNotificationId stays null; seen still records which of the eight fields were present.
    // Example: only progressBar gives seen = 1 shl 5 = 32.
    override fun create(seen: Int, values: Array<Any?>) = NotificationConfig(
        seen, values[0] as Notification2?, values[1] as Notification2?, values[2] as Notification2?,
        values[3] as Notification2?, values[4] as Notification2?, values[5] as Boolean? ?: false,
        values[6] as Boolean? ?: false, values[7] as String?
    )
    override fun values(value: NotificationConfig) = listOf(
        value.runningNotification, value.completeNotification, value.errorNotification, value.pausedNotification,
        value.cancelledNotification, value.progressBar, value.tapOpensFile, value.groupNotificationId
    )
}

// The files name these serializers and say nothing of what they carry: each passes JSON through.
object TaskInfoSerializer : KSerializer<JsonElement> by JsonElement.serializer()
object ResultValueSerializer : KSerializer<JsonElement> by JsonElement.serializer()
object ReportSerializer : KSerializer<JsonElement> by JsonElement.serializer()
object PayloadSerializer : KSerializer<JsonElement> by JsonElement.serializer()
object SettingsSerializer : KSerializer<JsonElement> by JsonElement.serializer()
object TokenHolder : KSerializer<JsonElement> by JsonElement.serializer()
object ModelHolder : KSerializer<JsonElement> by JsonElement.serializer()
object MarkupHolder : KSerializer<JsonElement> by JsonElement.serializer()

/** The lazySerializer of the project's enums: each constant as its name. */
object EnumSerializers {
    /**
     * JvmStatic lets the Java enums call lazyOf directly on the object.
     */
    @JvmStatic
    fun <E : Enum<E>> lazyOf(serialName: String, values: Array<E>): Lazy<KSerializer<E>> =
        lazy(LazyThreadSafetyMode.PUBLICATION) {
            // With PUBLICATION, several threads may build the serializer at once, and the first
            // value stored is the one every caller gets.
            object : KSerializer<E> {
                override val descriptor = PrimitiveSerialDescriptor(serialName, PrimitiveKind.STRING)
                override fun serialize(encoder: Encoder, value: E) = encoder.encodeString(value.name)
                /**
                 * Names must match exactly and with the same case: "running" decodes to running,
                 * while "Running" throws a SerializationException naming serialName. The lookup
                 * scans values in order.
                 */
                override fun deserialize(decoder: Decoder): E = decoder.decodeString().let { name ->
                    values.firstOrNull { it.name == name } ?: throw SerializationException("$name is not a $serialName")
                }
            }
        }
}
