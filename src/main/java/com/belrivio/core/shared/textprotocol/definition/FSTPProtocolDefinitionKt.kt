/*
 * These helpers convert numbers to and from the protocol's text form, which is uppercase
 * hexadecimal left-padded with zeros. Every formatter throws NumberFormatException when the hex
 * digits need more room than the pad length. Overloads without a pad length use CONTENT_LENGTH,
 * which is two digits. The parse helpers read radix-16 text back, and byte input is first decoded
 * through the util String() helper.
 */
@file:JvmName("FSTPProtocolDefinitionKt")

package com.belrivio.core.shared.textprotocol.definition

import com.belrivio.core.shared.textprotocol.definition.FSTPProtocolDefinition.Companion.CONTENT_LENGTH
import com.belrivio.core.shared.util.Color
import com.belrivio.core.shared.util.String
import com.belrivio.core.shared.util.toByteArray

fun Int.toFSTPProtocol(): String = toFSTPProtocol(CONTENT_LENGTH)

fun Int.toFSTPProtocolBytes(): ByteArray = toFSTPProtocol().toByteArray()

fun UByte.toFSTPProtocol(): String = toInt().toFSTPProtocol()

/**
 * Joins three two-digit fields in red, green, blue order, so components 255, 0 and 16 give
 * "FF0010".
 */
fun Color.toFSTPProtocol(): String =
    red255.toFSTPProtocol() +
            green255.toFSTPProtocol() +
            blue255.toFSTPProtocol()

/**
 * 10 with pad 2 becomes "a", then "0A". 256 needs "100", which is three digits, so it throws.
 */
fun Int.toFSTPProtocol(padLength: Int): String {
    if (this.toString(16).length > padLength) {
        throw NumberFormatException("Too big number $this to format in protocol with pad $padLength")
    }
    return this.toString(16).padStart(padLength, '0').uppercase()
}

fun Int.toFSTPProtocolBytes(padLength: Int): ByteArray = toFSTPProtocol(padLength).toByteArray()

fun Short.toFSTPProtocol(): String = toFSTPProtocol(CONTENT_LENGTH)

fun Short.toFSTPProtocol(padLength: Int): String {
    if (this.toString(16).length > padLength) {
        throw NumberFormatException("Too big number to format in protocol with pad $padLength")
    }
    return this.toString(16).padStart(padLength, '0').uppercase()
}

fun Short.toFSTPProtocolBytes(): ByteArray = toFSTPProtocol().toByteArray()

fun Short.toFSTPProtocolBytes(padLength: Int): ByteArray = toFSTPProtocol(padLength).toByteArray()

fun Long.toFSTPProtocol(): String = toFSTPProtocol(CONTENT_LENGTH)

fun Long.toFSTPProtocol(padLength: Int): String {
    if (this.toString(16).length > padLength) {
        throw NumberFormatException("Too big number to format in protocol with pad $padLength")
    }
    return this.toString(16).padStart(padLength, '0').uppercase()
}

fun Long.toFSTPProtocolBytesBytes(): ByteArray = toFSTPProtocol().toByteArray()

fun Long.toFSTPProtocolBytes(padLength: Int): ByteArray = toFSTPProtocol(padLength).toByteArray()

fun String.parseFSTPProtocolNumberToInt(): Int = this.toInt(16)

fun ByteArray.parseFSTPProtocolNumberToInt(): Int = this.String().toInt(16)

/**
 * Puts the single byte into a one-element array, so it is read as one hex digit character.
 */
fun Byte.parseFSTPProtocolNumberToInt(): Int = ByteArray(1).also { for (i in 0..0) it[i] = this }.String().toInt(16)

fun List<Byte>.parseFSTPProtocolNumberToInt(): Int = this.toByteArray().String().toInt(16)

/**
 * Throws for text above FF, because the result must fit in an unsigned byte.
 */
fun String.parseFSTPProtocolNumberToUByte(): UByte = this.toUByte(16)
