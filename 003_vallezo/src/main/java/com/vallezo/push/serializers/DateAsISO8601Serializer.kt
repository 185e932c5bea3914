/*
 * Converts Date to and from a string for kotlinx.serialization, formatting and parsing through a
 * per-thread SimpleDateFormat, because SimpleDateFormat instances are not safe to share across
 * threads.
 */
package com.vallezo.push.serializers

import com.vallezo.util.threadLocal
import java.text.SimpleDateFormat
import java.util.Date
import kotlinx.serialization.KSerializer
import kotlinx.serialization.descriptors.PrimitiveKind
import kotlinx.serialization.descriptors.PrimitiveSerialDescriptor
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder

object DateAsISO8601Serializer : KSerializer<Date> {

    /**
     * Milliseconds are dropped, and Z writes the offset without a colon, e.g.
     * 2024-01-05T10:00:00+0100.
     */
    private val ISO8601: ThreadLocal<SimpleDateFormat> = threadLocal { SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ") }

    override val descriptor: SerialDescriptor = PrimitiveSerialDescriptor("Date", PrimitiveKind.STRING)

    override fun serialize(encoder: Encoder, value: Date) {
        encoder.encodeString(
            ISO8601.get().format(value)
        )
    }

    override fun deserialize(decoder: Decoder): Date {
        // parse throws ParseException when the string does not match the pattern.
        return ISO8601.get().parse(decoder.decodeString())
    }
}
