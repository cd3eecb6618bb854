/*
 * Holds an RGB colour whose three channels are checked to lie in 0..255 when it is built, and
 * parses six-character strings, optionally prefixed by '#', as three two-character channel fields.
 * The named constants in the companion are built through the same parser, so they pass the same
 * check.
 */
package com.belrivio.core.shared.util

import com.belrivio.core.shared.exception.InvalidArgumentException
import com.belrivio.core.shared.textprotocol.definition.parseFSTPProtocolNumberToInt

/**
 * This class offers various predefined [Color] instances
 * and allows hex-colors to be transformed to a [Color] instance.
 */

data class Color(
    val red255: Int,
    val green255: Int,
    val blue255: Int,
) {
    companion object {
        @JvmField
        val RED = Color(red255 = 255, green255 = 0, blue255 = 0)
        @JvmField
        val GREEN = Color(red255 = 0, green255 = 255, blue255 = 0)
        @JvmField
        val BLUE = Color(red255 = 0, green255 = 0, blue255 = 255)
        @JvmField
        val LED_COLOR_AFTER_CONNECT = fromFSTPString(sColor = "007d9e")
        @JvmField
        val SOS_CODE_COLOR = fromFSTPString(sColor = "1f0000")
        @JvmField
        val NO_COLOR = fromFSTPString(sColor = "000000")
        @JvmField
        val BELRIVIO_BLUE = fromFSTPString(sColor = "0090bd")

        /**
         * transforms a string hex-color representation to a [Color] object
         *
         * @param [sColor] string hex-color representation
         * @return [Color]
         */
        fun fromFSTPString(sColor: String): Color {
            // Any failure in this block is rethrown as InvalidArgumentException with the original
            // cause. This includes substring running past a short input, the channel parser
            // rejecting a pair, or the range check in init.
            try {
                // A leading '#' only shifts each slice by one, and characters after the sixth are
                // ignored, so "#007d9e" and "007d9eff" give the same channels.
                val offset = if (sColor.startsWith("#")) 1 else 0
                val r = parseFSTPProtocolNumberToInt(sColor.substring(offset, offset + 2))
                val g = parseFSTPProtocolNumberToInt(sColor.substring(startIndex = offset + 2, offset + 4))
                val b = parseFSTPProtocolNumberToInt(sColor.substring(startIndex = offset + 4, offset + 6))
                return Color(r, g, b)
            } catch (throwable: Throwable) {
                throw InvalidArgumentException(
                    "Hex $sColor is not valid hex. Please provide valid hex value",
                    throwable,
                )
            }
        }
    }

    init {
        if (red255 > 255 || green255 > 255 || blue255 > 255 || red255 < 0 || green255 < 0 || blue255 < 0) {
            throw InvalidArgumentException("RGB values are not between 0 and 255. $red255, $green255, $blue255.")
        }
    }
}
