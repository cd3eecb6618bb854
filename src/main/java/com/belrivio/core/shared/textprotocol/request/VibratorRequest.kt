/*
 * Builds a "TriggerVibratorBurst" request whose message joins four encoded values in a fixed
 * order: repeat count, period duration, pulse duration and intensity. Each value first passes a
 * BurstRequest check, and the two durations are encoded with argument 3.
 */
package com.belrivio.core.shared.textprotocol.request

import com.belrivio.core.shared.promise.CancellationToken
import com.belrivio.core.shared.textprotocol.definition.toFSTPProtocol
import com.belrivio.core.shared.textprotocol.message.EncodedMessage

 class VibratorRequest(
    repeat: Int = 1,
    periodDuration: Int = 20,
    pulseDuration: Int = 10,
    intensitiy: Int = 50,
    cancellationToken: CancellationToken? = null,
) : BurstRequest(
    "TriggerVibratorBurst",
    EncodedMessage(
        BurstRequest.checkRepeatBoundaries(repeat).toFSTPProtocol() +
        BurstRequest.checkDurationBoundaries(periodDuration).toFSTPProtocol(3) +
        BurstRequest.checkDurationBoundaries(pulseDuration).toFSTPProtocol(3) +
        BurstRequest.checkVibratorIntensityAndMap(intensitiy).toFSTPProtocol()
    ),
    cancellationToken
)
