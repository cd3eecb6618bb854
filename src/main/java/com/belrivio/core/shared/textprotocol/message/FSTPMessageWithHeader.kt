/*
 * Extends CRPMessage with the FSTP frame's source and target addresses and the parser's checksum
 * result; its content is the payload alone.
 */
package com.belrivio.core.shared.textprotocol.message

import com.soywiz.klock.DateTime

class FSTPMessageWithHeader(
    val sourceAddress: String,
    val targetAddress: String,
    byteMessageWithoutHeader: EncodedMessage,
    override val checkSumOk: Boolean,
    dateReceived: DateTime,
    originalMessage: EncodedMessage
) : CRPMessage(
    byteMessageWithoutHeader,
    dateReceived,
    originalMessage
)
