package com.belrivio.core.shared.textprotocol.action

import com.belrivio.core.shared.textprotocol.definition.toFSTPProtocol
import com.belrivio.core.shared.textprotocol.message.EncodedMessage
import com.belrivio.core.shared.textprotocol.request.BurstRequest
import com.belrivio.core.shared.util.Color

/**
 * Burst command used for triggering a LED burst on a BELRIVIO XR Device.
 *
 * @param repeats number of times to repeat the burst of the LED.
 * @param duration how long each pulse should last.
 * @param pulseDuration subset of the duration that the light is on, followed by the light being off.
 * @param color color to light.
 */
class LEDBurst private constructor(
    repeats: Int,
    duration: Int,
    pulseDuration: Int,
    color: Color
): BELRIVIODeviceBurst(
    repeats,
    duration,
    pulseDuration,
    requestPayload = EncodedMessage(
        toFSTPProtocol(BurstRequest.checkRepeatBoundaries(repeats)) +
                toFSTPProtocol(BurstRequest.checkDurationBoundaries(duration), 3) +
                toFSTPProtocol(BurstRequest.checkDurationBoundaries(pulseDuration), 3) +
                toFSTPProtocol(color)
    )
) {
    /**
     * First step of Builder(): the color is set before choosing between burst and permanent.
     */
    interface ColorStep {
        fun color(color: Color): TypeStep<LEDBurst>
    }

    private class LEDBurstBuilder : BELRIVIODeviceBurstBuilder<LEDBurst>(), ColorStep {
        /**
         * Placeholder only; Builder() exposes just color(), so the chain always replaces it.
         */
        private var color: Color = Color.NO_COLOR

        override fun color(color: Color): TypeStep<LEDBurst> {
            this.color = color
            return this
        }

        override fun build(): LEDBurst {
            // Permanent drops the chosen repeats and durations: 0 repeats, pulse equal to the 100
            // period, so the light has no off time.
            return if (permanent) {
                LEDBurst(repeats = 0, duration = 100, pulseDuration = 100, color)
            } else {
                // The builder's periodDuration fills this constructor's duration parameter.
                LEDBurst(repeats, periodDuration, pulseDuration, color)
            }
        }
    }

    companion object {
        fun Builder(): ColorStep {
            return LEDBurstBuilder()
        }
    }
}
