/*
 * Builds the acknowledgement for a received event: the event's name becomes the action and ACK the
 * payload, and the encoded form is '-' followed by the ID in FSTP form, then the action and the
 * payload.
 */
package com.belrivio.core.shared.textprotocol.protocol

import com.belrivio.core.shared.textprotocol.definition.MessageID
import com.belrivio.core.shared.textprotocol.event.Event
import com.belrivio.core.shared.textprotocol.message.EncodedMessage
import com.belrivio.core.shared.textprotocol.request.ResponseRequest
import com.belrivio.core.shared.textprotocol.response.AckResponse
import com.belrivio.core.shared.util.Version
import com.belrivio.core.shared.util.toEncodedMessage

class CRPProtocolEventResponse(id: MessageID, event: Event, protocolVersion: Version) :
    CRPProtocolRequest<AckResponse>(
        requestSource = ResponseRequest(event),
        action = event.eventName,
        // 6 = ACK byte as payload
        payload = EncodedMessage(AckResponse.ACK),
        protocolVersion = protocolVersion
    ) {

    init {
        // Assigned after the superclass is built so the reply carries the received event's ID.
        this.id = id
    }

    override fun toEncodedMessage(): EncodedMessage =
        ("-" + id?.toFSTPProtocol() + action).toEncodedMessage() + payload
}
