/*
 * Requests screen information with the action "GetScreenInfo" and an empty payload, turning the
 * reply into a ScreenInfo through its Factory.
 */
package com.belrivio.core.shared.textprotocol.request

import com.belrivio.core.shared.promise.CancellationToken
import com.belrivio.core.shared.textprotocol.message.EncodedMessage
import com.belrivio.core.shared.textprotocol.response.ScreenInfo

class ScreenInfoRequest(cancellationToken: CancellationToken? = null) :
    Request<ScreenInfo>("GetScreenInfo", EncodedMessage.EMPTY, ScreenInfo.Factory, cancellationToken)
