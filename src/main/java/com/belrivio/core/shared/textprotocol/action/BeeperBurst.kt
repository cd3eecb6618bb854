package com.belrivio.core.shared.textprotocol.action

import com.belrivio.core.shared.textprotocol.definition.toFSTPProtocol
import com.belrivio.core.shared.textprotocol.message.EncodedMessage
import com.belrivio.core.shared.textprotocol.request.BurstRequest

/**
 * Burst command used for triggering a beeper burst on a BELRIVIO XR Device.
 *
 * @param repeats number of times to repeat the burst of the beeper.
 * @param periodDuration how long each pulse duration should last.
 * @param pulseDuration subset of the periodDuration that the beeper is on, followed by the beeper being off.
 * @param intensity intensity of the beeper playback
 */
class BeeperBurst private constructor(
    repeats: Int,
    periodDuration: Int,
    pulseDuration: Int,
    private val intensity: Int
): BELRIVIODeviceBurst(
    repeats,
    periodDuration,
    pulseDuration,
    requestPayload = EncodedMessage(
        toFSTPProtocol(BurstRequest.checkRepeatBoundaries(repeats)) +
                toFSTPProtocol(BurstRequest.checkDurationBoundaries(periodDuration), 3) +
                toFSTPProtocol(BurstRequest.checkDurationBoundaries(pulseDuration), 3) +
                toFSTPProtocol(BurstRequest.checkIntensityBoundaries(intensity))
    )
) {
    /**
     * First step of Builder(): the intensity is set before choosing between burst and permanent.
     */
    interface BeeperIntensityStep {
        fun intensity(intensity: Int): TypeStep<BeeperBurst>
    }

    private class BeeperBurstBuilder : BELRIVIODeviceBurstBuilder<BeeperBurst>(), BeeperIntensityStep {
        /**
         * Placeholder only, because Builder() exposes just intensity(), so the chain always
         * replaces it before build().
         */
        private var intensity: Int = 255

        override fun intensity(intensity: Int): TypeStep<BeeperBurst> {
            this.intensity = intensity
            return this
        }

        override fun build(): BeeperBurst {
            // Permanent drops any repeats and durations and uses 0 repeats with pulse equal to the
            // 100 period, so there is no off time within a period.
            return if (permanent) {
                BeeperBurst(repeats = 0, periodDuration = 100, pulseDuration = 100, intensity)
            } else {
                BeeperBurst(repeats, periodDuration, pulseDuration, intensity)
            }
        }
    }

    companion object {
        fun Builder(): BeeperIntensityStep {
            return BeeperBurstBuilder()
        }
    }
}
