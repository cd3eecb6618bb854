/*
 * Builds a beeper burst request whose payload joins repeat count, period, pulse duration and
 * intensity, each checked against the BurstRequest limits first.
 */
package com.belrivio.core.shared.textprotocol.request

import com.belrivio.core.shared.promise.CancellationToken
import com.belrivio.core.shared.textprotocol.definition.toFSTPProtocol
import com.belrivio.core.shared.textprotocol.message.EncodedMessage

/**
 * Out-of-range values throw TextProtocolException during construction; both durations are encoded
 * with width argument 3, while repeat and intensity use the default form.
 */
class BeeperRequest(repeat: Int = 1,
                    periodDuration: Int = 20,
                    pulseDuration: Int = 10,
                    intensity: Int = 50,
                    cancellationToken: CancellationToken? = null) :
        BurstRequest("TriggerBeeperBurst",
                EncodedMessage(toFSTPProtocol(checkRepeatBoundaries(repeat)) +
                        toFSTPProtocol(checkDurationBoundaries(periodDuration), 3) +
                        toFSTPProtocol(checkDurationBoundaries(pulseDuration), 3) +
                        toFSTPProtocol(checkIntensityBoundaries(intensity))),
                cancellationToken)
