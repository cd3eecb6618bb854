/*
 * Base request whose reply is parsed by AckResponse.Factory; subclasses supply only the action
 * name, the encoded payload and an optional cancellation token.
 */
package com.belrivio.core.shared.textprotocol.request

import com.belrivio.core.shared.promise.CancellationToken
import com.belrivio.core.shared.textprotocol.message.EncodedMessage
import com.belrivio.core.shared.textprotocol.response.AckResponse

open class AckRequest(action: String,
                      payload: EncodedMessage,
                      cancellationToken: CancellationToken? = null) :
        Request<AckResponse>(action, payload, AckResponse.Factory, cancellationToken)
