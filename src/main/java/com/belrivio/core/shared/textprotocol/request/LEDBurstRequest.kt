/*
 * Builds an LED burst request: repeat, period, pulse duration and a color are validated and joined
 * into the payload, with a second constructor taking the color as a hex string.
 */
package com.belrivio.core.shared.textprotocol.request

import com.belrivio.core.shared.promise.CancellationToken
import com.belrivio.core.shared.textprotocol.definition.toFSTPProtocol
import com.belrivio.core.shared.textprotocol.message.EncodedMessage
import com.belrivio.core.shared.util.Color

class LEDBurstRequest(repeat: Int = 1,
                      periodDuration: Int = 20,
                      pulseDuration: Int = 10,
                      val color: Color,
                      cancellationToken: CancellationToken? = null):
    BurstRequest( "TriggerLEDBurst",
    EncodedMessage(toFSTPProtocol(checkRepeatBoundaries(repeat)) +
        toFSTPProtocol(checkDurationBoundaries(periodDuration), 3) +
        toFSTPProtocol(checkDurationBoundaries(pulseDuration), 3) +
        toFSTPProtocol(color)),
    cancellationToken){
        /**
         * Parses hex with Color.fromFSTPString and delegates; since hex follows defaulted
         * parameters, callers wanting those defaults must pass hex by name.
         */
        constructor( repeat: Int = 1,
                     periodDuration: Int = 20,
                     pulseDuration: Int = 10,
                     hex: String,
                     cancellationToken: CancellationToken? = null):this(repeat,
            periodDuration,
            pulseDuration,
            Color.fromFSTPString(hex),
            cancellationToken)
}
