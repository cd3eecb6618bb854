package com.belrivio.core.shared.util

import com.belrivio.core.shared.textprotocol.charset.BELRIVIOEncoding
import com.belrivio.core.shared.textprotocol.message.EncodedMessage

/**
 * Converts a [ByteArray] to a [String].
 *
 * @param byteArray The byte array to convert.
 * @param encoding The encoding to use for conversion. Defaults to the standard BELRIVIO encoding.
 * @return The string representation of the byte array.
 */
fun String(byteArray: ByteArray, encoding: BELRIVIOEncoding = EncodedMessage.STANDARD_ENCODING) =
    BELRIVIOEncoding.byteArrayToString(byteArray, encoding)

/**
 * Converts this [String] to a [ByteArray].
 *
 * @param encoding The encoding to use for conversion. Defaults to the standard BELRIVIO encoding.
 * @return The byte array representation of the string.
 */
fun String.toByteArray(encoding: BELRIVIOEncoding = EncodedMessage.STANDARD_ENCODING) = BELRIVIOEncoding.stringToByteArray(this, encoding)

/**
 * Wraps this string in an EncodedMessage, using the standard encoding unless another is given.
 */
fun String.toEncodedMessage(encoding: BELRIVIOEncoding = EncodedMessage.STANDARD_ENCODING) = EncodedMessage(this, encoding)

/**
 * Concatenates this [ByteArray] with another [ByteArray].
 *
 * @param elements The [ByteArray] to append to the end of the current array.
 * @return A new [ByteArray] containing the elements of the current array followed by the elements of [elements].
 */
infix operator fun ByteArray.plus(elements: ByteArray) =
    ByteArray(this.size + elements.size) { i -> if (i < this.size) this[i] else elements[i - this.size] }
