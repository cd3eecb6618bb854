/*
 * Builds a burst request that triggers the imager: the pulse duration first passes through
 * BurstRequest.checkDurationBoundaries, and the result, encoded by toFSTPProtocol(3), forms the
 * whole payload.
 */
package com.belrivio.core.shared.textprotocol.request

import com.belrivio.core.shared.promise.CancellationToken
import com.belrivio.core.shared.textprotocol.definition.toFSTPProtocol
import com.belrivio.core.shared.textprotocol.message.EncodedMessage

@Suppress("unused")
class TriggerImagerRequest(pulseDuration: Int, cancellationToken: CancellationToken?) :
    BurstRequest(
        "TriggerImagerBurst",
        EncodedMessage(BurstRequest.checkDurationBoundaries(pulseDuration).toFSTPProtocol(3)),
        cancellationToken
    )
