/*
 * Holds raw protocol bytes together with the character encoding used to turn them into text and
 * back. Its constructors encode strings with BELRIVIOEncoding and toString decodes with the stored
 * encoding. slice and plus build new instances carrying the same encoding, while set changes the
 * array in place.
 */
package com.belrivio.core.shared.textprotocol.message

import com.belrivio.core.shared.textprotocol.charset.BELRIVIOEncoding

data class EncodedMessage(var byteArray: ByteArray, var encoding: BELRIVIOEncoding = STANDARD_ENCODING) {

    /**
     * The size is captured once at construction, so reassigning byteArray later does not update
     * it. set keeps the array length and leaves it valid.
     */
    val size = byteArray.size

    constructor(dataString: String, encoding: BELRIVIOEncoding = STANDARD_ENCODING)
            : this(BELRIVIOEncoding.stringToByteArray(dataString, encoding), encoding)

    constructor(dataString: String)
            : this(BELRIVIOEncoding.stringToByteArray(dataString, STANDARD_ENCODING), STANDARD_ENCODING)

    constructor(b: Byte, encoding: BELRIVIOEncoding = STANDARD_ENCODING)
            : this(byteArrayOf(b), encoding)

    constructor(b: Byte)
            : this(byteArrayOf(b), STANDARD_ENCODING)

    fun indexOf(element: Byte): Int {
        return byteArray.indexOf(element)
    }


    companion object {
        /**
         * This is mutable, and default arguments read it at each construction, so changing it
         * changes the encoding of later messages built without an explicit one.
         */
        var STANDARD_ENCODING = BELRIVIOEncoding.WINDOWS_1252
        val EMPTY get() = EncodedMessage(byteArrayOf())
    }

    override fun toString() =
        BELRIVIOEncoding.byteArrayToString(byteArray, encoding)

    fun toString(encoding: BELRIVIOEncoding) =
        BELRIVIOEncoding.byteArrayToString(byteArray, encoding)

    fun asUTF8String() = toString(BELRIVIOEncoding.UTF_8)
    fun asISO88591String() = toString(BELRIVIOEncoding.ISO_8859_1)
    fun asWindows1252String() = toString(BELRIVIOEncoding.WINDOWS_1252)
    fun toList() = byteArray.toList()
    /**
     * Compares array contents rather than references, together with the encoding, so equal bytes
     * in different encodings are not equal; hashCode follows the same rule.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (javaClass != other?.javaClass) return false

        other as EncodedMessage

        if (!byteArray.contentEquals(other.byteArray)) return false
        return encoding == other.encoding
    }

    override fun hashCode(): Int {
        var result = byteArray.contentHashCode()
        result = 31 * result + encoding.hashCode()
        return result
    }

    fun first() = byteArray.first()
    fun last() = byteArray.last()
    /**
     * The range is inclusive at both ends, so slice(0..2) gives three bytes.
     */
    fun slice(range: IntRange): EncodedMessage {
        return EncodedMessage(byteArray.sliceArray(range), encoding)
    }

    operator fun get(index: Int) = byteArray[index]

    operator fun set(index: Int, value: Byte) {
        byteArray[index] = value
    }

    operator fun plus(otherByteArray: ByteArray): EncodedMessage {
        return EncodedMessage(byteArray + otherByteArray, encoding)
    }
    operator fun plus(otherByte: Byte): EncodedMessage {
        return EncodedMessage(byteArray + otherByte, encoding)
    }
    operator fun plus(otherEncodedMessage: EncodedMessage): EncodedMessage {
        // Joining two messages requires equal encodings, otherwise EncodedMessageException is
        // thrown.
        if (this.encoding != otherEncodedMessage.encoding) throw EncodedMessageException("Encodings are not matching")
        return EncodedMessage(byteArray + otherEncodedMessage.byteArray, encoding)
    }

}
