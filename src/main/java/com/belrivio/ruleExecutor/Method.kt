/*
 * Runs one named step of a barcode rule: a Method holds only a name and either rewrites a string
 * through apply or tests a Barcode through check. isCondition and isModifier tell a caller which
 * of the two accepts the name, and passing a name to the other one throws BarcodeParserException.
 * Arguments arrive as untyped varargs, and numeric ones go through convertToIntOrZero, so a
 * missing or unparsable number becomes 0. The companion serializer stores a Method as its bare
 * name string.
 */
package com.belrivio.ruleExecutor

import com.belrivio.barcode.Barcode
import kotlinx.serialization.KSerializer
import kotlinx.serialization.Serializable
import kotlinx.serialization.Serializer
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import kotlin.math.max

@Serializable
data class Method(val name: String) {

    /**
     * True for exactly the names that check handles; any other name makes check throw.
     */
    val isCondition: Boolean
        get() = when (name) {
            "includes", "compare", "startsWith", "endsWith", "match", "isType" -> true
            else -> false
        }

    /**
     * True for exactly the names that apply handles; "input" counts as a modifier yet returns the
     * string unchanged.
     */
    val isModifier: Boolean
        get() = when (name) {
            "repeat", "append", "prepend", "slice", "replace", "normalize", "trim", "trimStart", "trimEnd", "charAt", "padStart", "padEnd", "input" -> true
            else -> false
        }

    /**
     * Dispatches on name and reads only the argument positions each operation needs, for example
     * slice on "abcdef" with args 1 and 3 yields "bc".
     */
    fun apply(str: String, vararg args: Any): String {
        var res: String
        when (name) {
            "repeat" -> {
                val repeats = convertToIntOrZero(0, *args)
                // A negative count is clamped to 0, so "ab" with -2 yields "" and with 3 yields
                // "ababab".
                res = str.repeat(max(repeats, 0))
            }

            "append" -> res = str + args[0].toString()
            "prepend" -> res = args[0].toString() + str
            "slice" -> {
                val start = convertToIntOrZero(0, *args)
                val end = convertToIntOrZero(1, *args)

                // An end of 0, including a missing or non-numeric one, gives an empty result; end
                // is exclusive, so the IntRange stops at end - 1.
                if (end == 0) {
                    res = ""
                } else if (end > str.length) {
                    res = str.slice(IntRange(start, str.length - 1))
                } else {
                    res = str.slice(IntRange(start, end - 1))
                }
            }

            "replace" -> {
                var expr = ""
                var newVal = ""
                // An absent pattern or replacement argument leaves the default in place instead of
                // failing.
                try {
                    expr = args[0].toString()
                } catch (_: IndexOutOfBoundsException) { /*this is expected and fine*/
                }
                try {
                    newVal = args[1].toString()
                } catch (_: IndexOutOfBoundsException) { /*this is expected and fine*/
                }

                // MULTILINE lets ^ and $ in the pattern match at every line boundary, and replace
                // substitutes every match, not only the first.
                val regex = Regex(expr, RegexOption.MULTILINE)
                res = str.replace(regex, newVal)
            }

            "normalize" -> res = Normalizer.normalize(str, NormalizationForm.NFC)
            "trim" -> {
                // Besides whitespace it strips the byte order mark and the no-break space, and
                // with MULTILINE it trims each line, so " a \n b " becomes "a\nb".
                val both = Regex("^[\\s\\uFEFF\\xA0]+|[\\s\\uFEFF\\xA0]+$", RegexOption.MULTILINE)
                res = str.replace(both, "")
            }

            "trimStart" -> {
                val left = Regex("^[\\s\\uFEFF\\xA0]+", RegexOption.MULTILINE)
                res = str.replace(left, "")
            }

            "trimEnd" -> {
                val right = Regex("[\\s\\uFEFF\\xA0]+$", RegexOption.MULTILINE)
                res = str.replace(right, "")
            }

            "charAt" -> {
                val idx = convertToIntOrZero(0, *args)
                // An index outside the string, including any negative one, yields an empty string
                // instead of throwing.
                if (idx < 0 || idx > str.length - 1) {
                    res = ""
                } else {
                    try {
                        res = str[idx].toString()
                    } catch (_: IndexOutOfBoundsException) {/*should never happen since we've checked idx before*/
                        res = ""
                    }
                }
            }

            "padStart" -> {
                val targetLength = convertToIntOrZero(0, *args)
                var padString = ""
                try {
                    padString = args[1].toString()
                } catch (_: IndexOutOfBoundsException) { /*this is expected and fine*/
                }
                // Padding happens only when the target exceeds the current length and a pad string
                // was given; otherwise str comes back as is.
                if (targetLength > str.length && padString != "") {
                    var padStringIterator: Iterator<Char> = padString.iterator()
                    val stringBuilder: StringBuilder = StringBuilder(targetLength)

                    while (true) {
                        if (targetLength < stringBuilder.length) {
                            break
                        }

                        val nextChar: Char = padStringIterator.next()
                        // Pad characters, cycling through padString, are written until exactly
                        // targetLength minus str.length of them exist, then str follows; "5"
                        // padded to 4 with "ab" gives "aba5".
                        if (stringBuilder.length == targetLength - str.length) {
                            stringBuilder.append(str)
                            break
                        }
                        stringBuilder.append(nextChar)
                        // Restarting the iterator repeats padString for as long as more padding is
                        // needed.
                        if (!padStringIterator.hasNext()) {
                            padStringIterator = padString.iterator()
                        }
                    }

                    res = stringBuilder.toString()
                } else {
                    res = str
                }
            }

            "padEnd" -> {
                val targetLength = convertToIntOrZero(0, *args)
                var padString = ""
                try {
                    padString = args[1].toString()
                } catch (_: IndexOutOfBoundsException) { /*this is expected and fine*/
                }
                if (targetLength > str.length && padString != "") {
                    var padStringIterator: Iterator<Char> = padString.iterator()
                    val stringBuilder: StringBuilder = StringBuilder(targetLength)

                    // Here str comes first and pad characters are appended until targetLength is
                    // reached, so "5" padded to 4 with "ab" gives "5aba".
                    stringBuilder.append(str)
                    while (true) {
                        if (stringBuilder.length >= targetLength) {
                            break
                        }

                        val nextChar: Char = padStringIterator.next()
                        stringBuilder.append(nextChar)
                        if (!padStringIterator.hasNext()) {
                            padStringIterator = padString.iterator()
                        }
                    }

                    res = stringBuilder.toString()
                } else {
                    res = str
                }
            }

            "input" -> res = str

            else -> {
                throw BarcodeParserException("Function check can not be executed because $name is not a valid modifier")
            }
        }

        return res
    }

    fun check(barcode: Barcode, arg1: Any): Boolean {
        // compare requires exact equality through compareTo returning 0, while match succeeds when
        // the pattern occurs anywhere in the barcode string, not only across all of it.
        return when (name) {
            "includes" -> barcode.barcode.contains(arg1.toString())

            "compare" -> barcode.barcode.compareTo(arg1.toString()) == 0

            "startsWith" -> barcode.barcode.startsWith(arg1.toString())

            "endsWith" -> barcode.barcode.endsWith(arg1.toString())

            "match" -> Regex(arg1.toString()).containsMatchIn(barcode.barcode)

            "isType" -> {
                val type = barcode.type
                // arg1 is read as hexadecimal, so "1A" matches a typeInteger of 26; a barcode
                // whose type is null never matches.
                type != null && type.typeInteger == arg1.toString().toInt(16)
            }

            else -> {
                throw BarcodeParserException("Function check can not be executed because $name is not a valid condition")
            }
        }
    }

    /**
     * Returns args[index] directly when it is an Int, otherwise parses its text; a missing index
     * or text such as "x" or "12.0" gives 0.
     */
    private fun convertToIntOrZero(index: Int, vararg args: Any): Int {
        var value = 0
        try {
            if (args[index] is Int) {
                value = args[index] as Int
            } else {
                try {
                    value = args[index].toString().toInt()
                } catch (_: NumberFormatException) {
                }
            }
        } catch (_: IndexOutOfBoundsException) { /*this is expected and fine*/
        }
        return value
    }

    // Serialized as a plain string holding the method name
    @Serializer(forClass = Method::class)
    companion object : KSerializer<Method> {
        override fun serialize(encoder: Encoder, value: Method) {
            encoder.encodeString(value.name)
        }

        /**
         * Any string is accepted as a name here; an unknown one fails only when apply or check is
         * later called.
         */
        override fun deserialize(decoder: Decoder): Method {
            return Method(decoder.decodeString())
        }
    }
}
