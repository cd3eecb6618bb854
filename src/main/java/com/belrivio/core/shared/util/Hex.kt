/*
 * Converts bytes to hex text and formats strings with %d, %x, %X or other specifiers, each with an
 * optional width that pads with zeros when it starts with 0.
 */
package com.belrivio.core.shared.util

import com.soywiz.korio.util.toStringUnsigned

/**
 * A byte of -128 reaches format as a sign-extended Long and prints as ffffffffffffff80, so
 * takeLast(2) keeps "80".
 */
fun ByteArray.toHexString(): String = joinToString("") { "%02x".format(it).takeLast(2) }

private val formatRegex = "%([-]?\\d+)?(\\w)".toRegex()

fun String.format(vararg params: Any?): String {
    var paramIndex = 0
    return formatRegex.replace(this) { mr ->
        val param = params[paramIndex++]
        val lengthString = mr.groupValues[1]
        val valueType = mr.groupValues[2]
        val value = when {
            valueType == "d" -> (param as Number).toLong().toString()
            valueType == "X" || valueType == "x" -> {
                val res = if (param is Int) {
                    param.toStringUnsigned(16)
                } else {
                    (param as Number).toLong().toStringUnsigned(16)
                }
                if (valueType == "X") res.uppercase() else res.lowercase()
            }
            else -> "$param"
        }
        // Width "05" turns 7 into "00007". Width "-5" parses as negative, so no padding is added.
        val fill = if (lengthString.startsWith('0')) '0' else ' '
        var ret = value
        val padding = lengthString.toIntOrNull()
        if (padding != null) {
            while (ret.length < padding) {
                ret = "$fill$ret"
            }
        }
        ret
    }
}
