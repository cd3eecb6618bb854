package com.belrivio.core.shared.textprotocol.message

import com.belrivio.core.shared.textprotocol.charset.BELRIVIOEncoding

/**
 * Plain-function forms of the extensions in EncodedMessageKt.
 */
fun parseFSTPProtocolNumberToInt(message: EncodedMessage) = message.parseFSTPProtocolNumberToInt()

fun toEncodedMessage(dataString: String, encoding: BELRIVIOEncoding) = dataString.toEncodedMessage(encoding)
