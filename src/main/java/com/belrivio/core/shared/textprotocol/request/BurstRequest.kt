package com.belrivio.core.shared.textprotocol.request

import com.belrivio.core.shared.exception.TextProtocolException
import com.belrivio.core.shared.promise.CancellationToken
import com.belrivio.core.shared.textprotocol.message.EncodedMessage

/**
 * Base for burst requests. The companion checks keep each field inside its allowed range before it
 * is encoded.
 */
abstract class BurstRequest(name: String,
                            payload: EncodedMessage,
                            cancellationToken: CancellationToken? = null) :
        AckRequest(name, payload, cancellationToken) {
    companion object {
        /**
         *  @param value REQUIRED number of times to repeat - smallest 0, largest 10 repeat
         *
         * @exception TextProtocolException
         */
        fun checkRepeatBoundaries(value: Int): Int {
            // Bounds are inclusive, so both 0 and 10 pass.
            return if (value in 0..10) value
            else throw TextProtocolException("Repeat should be between 0 and 10")
        }

        /**
         * @param value REQUIRED duration, from 10 to 4095
         * @exception TextProtocolException
         */
        fun checkDurationBoundaries(value: Int): Int {
            return if (value in 10..4095) value
            else throw TextProtocolException("PulseDuration and PeriodDuration should not be smaller than 10 and not greater than 4095")
        }

        /**
         *  @param value REQUIRED value from 0 to 100
         *@exception TextProtocolException
         */
        fun checkIntensityBoundaries(value: Int): Int {
            return if (value in 0..100) value
            else throw TextProtocolException("Intensity should be between 0 and 100")
        }

        /**
         * @param value REQUIRED value from 0 to 100
         * @exception TextProtocolException
         */
        fun checkVibratorIntensityAndMap(value: Int): Int {
            // The range check runs first, so an invalid value throws before any mapping and the
            // result never exceeds 255.
            checkIntensityBoundaries(value)
            // 0 stays 0, and any other value maps onto 191..255. For example, 1 gives 191, 50
            // gives 223 and 100 gives 255.
            return if (value == 0) value else value * 64 / 100 + 191
        }
    }
}
