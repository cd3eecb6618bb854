/*
 * Converts strings to bytes and back for each enum constant by looking up the JDK charset by name
 * on every call. Both when expressions are exhaustive, so a new constant needs a branch in each.
 */
package com.belrivio.core.shared.textprotocol.charset

import java.nio.charset.Charset

import kotlinx.serialization.Serializable

/**
 * Supported character encodings:
 *   - Windows-1252
 *   - ISO-8859-1
 *   - UTF-8
 */
@Serializable
enum class BELRIVIOEncoding {
    WINDOWS_1252, ISO_8859_1, UTF_8;

    companion object {

        /**
         * Converts a string to a byte array
         * in the given encoding.
         */
        fun stringToByteArray(string: String, encoding: BELRIVIOEncoding): ByteArray {
            return when (encoding) {
                WINDOWS_1252 -> {
                    // Windows-1252 is not a charset that every Java platform must provide, so this
                    // lookup can throw UnsupportedCharsetException.
                    val charset: Charset = Charset.forName("Windows-1252")
                    string.toByteArray(charset)
                }
                ISO_8859_1 -> {
                    val charset: Charset = Charset.forName("ISO-8859-1")
                    // Characters this charset cannot map become its replacement byte, so "€"
                    // encodes to 0x3F ('?').
                    string.toByteArray(charset)
                }
                UTF_8 -> {
                    val charset: Charset = Charset.forName("UTF-8")
                    string.toByteArray(charset)
                }
            }
        }

        /**
         * Converts a byte array in the given encoding to a string.
         */
        fun byteArrayToString(byteArray: ByteArray, encoding: BELRIVIOEncoding): String {
            return when (encoding) {
                WINDOWS_1252 -> {
                    val charset: Charset = Charset.forName("Windows-1252")
                    byteArray.toString(charset)
                }
                ISO_8859_1 -> {
                    val charset: Charset = Charset.forName("ISO-8859-1")
                    // Every byte from 0x00 to 0xFF decodes to the code point of the same value, so
                    // this branch never substitutes characters.
                    byteArray.toString(charset)
                }
                UTF_8 -> {
                    val charset: Charset = Charset.forName("UTF-8")
                    // Malformed sequences such as a lone 0xC3 decode to U+FFFD instead of
                    // throwing.
                    byteArray.toString(charset)
                }
            }
        }
    }
}
