package com.belrivio.core.shared.util

import com.belrivio.core.shared.textprotocol.message.EncodedMessage
import com.belrivio.core.shared.textprotocol.charset.BELRIVIOEncoding

/**
 * Decodes this [ByteArray], with the standard BELRIVIO encoding unless another is given.
 */
fun ByteArray.String(encoding: BELRIVIOEncoding = EncodedMessage.STANDARD_ENCODING) = String(this, encoding)

fun String.toChars(): CharArray = toCharArray()

/**
 * Plain-function form of [String.format] in Hex.kt.
 */
fun format(format: String, vararg params: Any?): String = format.format(*params)
