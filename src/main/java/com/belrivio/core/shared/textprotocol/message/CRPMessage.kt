package com.belrivio.core.shared.textprotocol.message

import com.belrivio.core.shared.textprotocol.definition.CRPProtocolDefinition
import com.belrivio.core.shared.textprotocol.definition.MessageID
import com.belrivio.core.shared.textprotocol.definition.parseFSTPProtocolNumberToInt
import com.soywiz.klock.DateTime

/**
 * The message send and received via a FSTP or CRP connection in the normal case
 *
 * FSTP messages carry a header with target address, source address and content length
 * in hex, followed by the content and a 4 digit hex checksum
 *
 * CRP messages have the following form
 *   <content:n>
 */
open class CRPMessage(
    val byteMessageWithoutHeader: EncodedMessage,
    val dateReceived: DateTime,
    val originalMessage: EncodedMessage
) {

    open val messageWithoutHeader = byteMessageWithoutHeader.toString()

    /**
     * Plain CRP carries no checksum, so it is always reported as valid here.
     */
    open val checkSumOk = true

    /**
     * Needs more than 3 characters; the two characters after the leading marker form the ID, e.g.
     * "+0A..." gives "0A".
     */
    open val messageId: MessageID? = if (messageWithoutHeader.length > 3) {
        MessageID(messageWithoutHeader.substring(1, 3).parseFSTPProtocolNumberToInt(), CRPProtocolDefinition.MSG_ID_MODULO, CRPProtocolDefinition.MSG_ID_MIN_DISTANCE)
    } else {
        null
    }
    /**
     * Events and responses need a parsable ID; requests only need the leading '?'.
     */
    open val isEvent = messageWithoutHeader.isNotEmpty() && messageWithoutHeader.first() == '+' && messageId != null
    open val isResponse = messageWithoutHeader.isNotEmpty() && messageWithoutHeader.first() == '!' && messageId != null

    open val isRequest = messageWithoutHeader.isNotEmpty() && messageWithoutHeader.first() == '?'
}
