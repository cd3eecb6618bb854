package com.belrivio.core.shared.textprotocol.request

import com.belrivio.core.shared.promise.CancellationToken
import com.belrivio.core.shared.textprotocol.event.Event
import com.belrivio.core.shared.textprotocol.message.EncodedMessage
import com.belrivio.core.shared.textprotocol.response.AckResponse

// 0x06 is the ASCII ACK character
class ResponseRequest(val event: Event, cancellationToken: CancellationToken? = null) :
    AckRequest(event.eventName, EncodedMessage(AckResponse.ACK), cancellationToken)
