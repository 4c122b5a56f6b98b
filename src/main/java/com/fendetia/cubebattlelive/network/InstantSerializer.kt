/*
 * Lets kotlinx.serialization carry java.time.Instant fields, such as RemoteNotification's
 * createdAt and readAt, as plain JSON strings: the descriptor declares a string primitive, and
 * both directions use Instant's own text form.
 */
package com.fendetia.cubebattlelive.network

import java.time.Instant
import kotlinx.serialization.KSerializer
import kotlinx.serialization.descriptors.PrimitiveKind
import kotlinx.serialization.descriptors.PrimitiveSerialDescriptor
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder

/**
 * Writes an Instant as ISO-8601 text, e.g. "2025-03-05T19:30:00Z", and parses it back.
 */
object InstantSerializer : KSerializer<Instant> {
    override val descriptor: SerialDescriptor = PrimitiveSerialDescriptor("Instant", PrimitiveKind.STRING)

    override fun serialize(encoder: Encoder, value: Instant) = encoder.encodeString(value.toString())

    /**
     * Instant.parse throws on text it can't read, so one malformed timestamp fails the decode of
     * the whole object.
     */
    override fun deserialize(decoder: Decoder): Instant = Instant.parse(decoder.decodeString())
}
