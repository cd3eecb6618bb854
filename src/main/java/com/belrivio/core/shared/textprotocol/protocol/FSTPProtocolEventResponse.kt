/*
 * Frames the acknowledgement for a received event in FSTP form. Address checks, the header and the
 * CRC come from FSTPProtocolRequest. Only the content is replaced: it starts with '-' instead of
 * '?', followed by the event's ID, the event name and the ACK payload.
 */
package com.belrivio.core.shared.textprotocol.protocol

import com.belrivio.core.shared.exception.TextProtocolException
import com.belrivio.core.shared.textprotocol.definition.MessageID
import com.belrivio.core.shared.textprotocol.event.Event
import com.belrivio.core.shared.textprotocol.message.EncodedMessage
import com.belrivio.core.shared.textprotocol.request.ResponseRequest
import com.belrivio.core.shared.textprotocol.response.AckResponse
import com.belrivio.core.shared.util.Version
import com.belrivio.core.shared.util.toByteArray

class FSTPProtocolEventResponse(
    id: MessageID,
    event: Event,
    protocolVersion: Version,
    targetAddress: String,
    sourceAddress: String
) : FSTPProtocolRequest<AckResponse>(
    requestSource = ResponseRequest(event),
    action = event.eventName,
    // 6 = ACK byte as payload
    payload = EncodedMessage(AckResponse.ACK),
    protocolVersion = protocolVersion,
    targetAddress = targetAddress,
    sourceAddress = sourceAddress
) {

    init {
        // Assigned in init so the reply carries the received event's ID.
        this.id = id
        // The client address must be exactly 8 characters and the scanner address 12; otherwise
        // construction fails with TextProtocolException.
        if (targetAddress.length != 8)
            throw TextProtocolException("Wrong length for client address")
        if (sourceAddress.length != 12)
            throw TextProtocolException("Wrong length for scanner address")
    }

    override fun getMessageContent(): EncodedMessage {
        // 45 = '-' marks an event response
        var message = EncodedMessage.EMPTY.apply {
            encoding = payload.encoding
        } + 45.toByte()
        id?.let { message += it.toFSTPProtocol().toByteArray() }
        return message + action.toByteArray() + payload
    }
}
