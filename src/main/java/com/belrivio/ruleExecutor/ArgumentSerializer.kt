/*
 * Serializes any value as its `toString()` text, and deserializing always yields a String, so 42
 * encodes as "42" and comes back as the String "42".
 */
package com.belrivio.ruleExecutor

import kotlinx.serialization.KSerializer
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import kotlinx.serialization.descriptors.PrimitiveKind
import kotlinx.serialization.descriptors.PrimitiveSerialDescriptor

object ArgumentSerializer : KSerializer<Any> {
    override fun serialize(encoder: Encoder, value: Any) {
        encoder.encodeString(value.toString())
    }

    override fun deserialize(decoder: Decoder): Any {
        decoder.decodeNotNullMark()
        return decoder.decodeString()
    }

    /**
     * The descriptor declares a primitive string kind, so formats write the value as a plain
     * string.
     */
    override val descriptor: SerialDescriptor = PrimitiveSerialDescriptor("kotlin.Any", PrimitiveKind.STRING)
}
