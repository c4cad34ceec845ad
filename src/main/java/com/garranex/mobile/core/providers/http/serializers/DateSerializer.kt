/*
 * Maps a Date to a string of its milliseconds since the epoch and back, so the wire value is text
 * rather than a JSON number.
 */
package com.garranex.mobile.core.providers.http.serializers

import kotlinx.serialization.KSerializer
import kotlinx.serialization.descriptors.PrimitiveKind
import kotlinx.serialization.descriptors.PrimitiveSerialDescriptor
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import java.util.Date

object DateSerializer : KSerializer<Date> {
    override val descriptor: SerialDescriptor = PrimitiveSerialDescriptor("DateSerializer", PrimitiveKind.STRING)
    override fun serialize(encoder: Encoder, obj: Date) {
        encoder.encodeString(obj.time.toString())
    }
    override fun deserialize(decoder: Decoder): Date {
        // toLong throws NumberFormatException on any text that is not a plain integer, such as an
        // ISO date string.
        return Date(decoder.decodeString().toLong())
    }
}
