/*
 * Reads a message's decoded text as a base-16 integer and wraps strings as EncodedMessage.
 */
package com.belrivio.core.shared.textprotocol.message

import com.belrivio.core.shared.textprotocol.charset.BELRIVIOEncoding

fun EncodedMessage.parseFSTPProtocolNumberToInt() = this.toString().toInt(16)

fun String.toEncodedMessage(encoding: BELRIVIOEncoding) = EncodedMessage(this, encoding)
