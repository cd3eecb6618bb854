/*
 * A message ID whose value wraps at a modulo and whose ordering handles that wrap. compareTo
 * accepts only IDs that have the same modulo and maxDistance. It reverses the natural order when
 * the two IDs are at least maxDistance apart, so a recently wrapped small ID still sorts after a
 * large one.
 */
package com.belrivio.core.shared.textprotocol.definition

import kotlin.math.abs

class MessageID(id: Int, val modulo: Int, val maxDistance: Int) : Comparable<MessageID> {
    val id = id % modulo

    override fun compareTo(other: MessageID): Int {
        //check if maxDistance and mod are equal
        val isComparable =
            other.maxDistance == this.maxDistance && other.modulo == this.modulo
        if (!isComparable)
            throw IllegalArgumentException("RequestIDs can only be compared if they have the same specs regarding maxDistance and modulo")

        // ids further apart than maxDistance are treated as wrapped around the modulo
        return if (abs(other.id - id) < maxDistance)
            id.compareTo(other.id)
        else
            id.compareTo(other.id) * -1
    }

    override fun toString(): String {
        return id.toString(10)
    }

    fun toString(radix: Int): String = id.toString(radix)

    /**
     * Two hex digits hold 0 to FF, which covers every ID under a modulo of 256.
     */
    fun toFSTPProtocol(): String = toFSTPProtocol(CRPProtocolDefinition.MESSAGE_ID_LENGTH)

    fun toFSTPProtocol(padLength: Int): String = id.toFSTPProtocol(padLength)

    override fun equals(other: Any?): Boolean = other is MessageID && other.id == this.id

    override fun hashCode(): Int {
        var result = modulo
        result = 31 * result + maxDistance
        result = 31 * result + id
        return result
    }

}
