package com.belrivio.core.shared.textprotocol.action

import com.belrivio.core.shared.textprotocol.definition.toFSTPProtocol
import com.belrivio.core.shared.textprotocol.message.EncodedMessage
import com.belrivio.core.shared.textprotocol.request.BurstRequest

/**
 * Burst command used for triggering a vibrator burst on a BELRIVIO XR Device.
 *
 * @param repeats number of times to repeat the burst of the vibrator.
 * @param periodDuration how long each pulse should last.
 * @param pulseDuration subset of the duration that the vibrator is on, followed by the vibrator being off.
 * @param intensity intensity of the vibrator motor
 */
class VibratorBurst private constructor(
    repeats: Int,
    periodDuration: Int,
    pulseDuration: Int,
    private val intensity: Int
): BELRIVIODeviceBurst(
    repeats,
    periodDuration,
    pulseDuration,
    EncodedMessage(
        toFSTPProtocol(BurstRequest.checkRepeatBoundaries(repeats)) +
                toFSTPProtocol(BurstRequest.checkDurationBoundaries(periodDuration), 3) +
                toFSTPProtocol(BurstRequest.checkDurationBoundaries(pulseDuration), 3) +
                toFSTPProtocol(BurstRequest.checkIntensityBoundaries(intensity))
    )
) {
    /**
     * First step of Builder(): the intensity is set before choosing between burst and permanent.
     */
    interface VibratorIntensityStep {
        fun intensity(intensity: Int): TypeStep<VibratorBurst>
    }

    private class VibratorBurstBuilder : BELRIVIODeviceBurstBuilder<VibratorBurst>(), VibratorIntensityStep {
        /**
         * Placeholder only; Builder() exposes just intensity(), so the chain always replaces it.
         */
        private var intensity: Int = 255

        override fun intensity(intensity: Int): TypeStep<VibratorBurst> {
            this.intensity = intensity
            return this
        }

        override fun build(): VibratorBurst {
            return if (permanent) {
                // Positional 0 repeats, 100 period, 100 pulse; the equal pulse leaves no off time,
                // and the chosen repeats and durations are dropped.
                VibratorBurst(0, 100, 100, intensity)
            } else {
                VibratorBurst(repeats, periodDuration, pulseDuration, intensity)
            }
        }
    }

    companion object {
        fun Builder(): VibratorIntensityStep {
            return VibratorBurstBuilder()
        }
    }
}
