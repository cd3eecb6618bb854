/*
 * Parses a battery status string into a BatteryResponse whose level is always set and whose nine
 * other readings are either all parsed or all null. The payload starts with a two-character level,
 * then nine four-character fields in the order of the constructor from voltage to averagePower.
 * The level is parsed outside any try, so a payload shorter than two characters or an unparsable
 * level fails the whole call. The extra fields are read only when the payload is longer than the
 * level. Any error while reading them goes to handle(), and the result keeps only the level.
 */
package com.belrivio.core.shared.textprotocol.response

import com.belrivio.core.shared.exception.info.handle
import com.belrivio.core.shared.textprotocol.definition.parseFSTPProtocolNumberToInt

@OptIn(StringRepresentation::class)
public class BatteryResponse(
    val batteryLevel: Int = 0,
    val voltage: Int? = null,
    val flags: Int? = null,
    val nominalAvailableCap: Int? = null,
    val fullAvailableCap: Int? = null,
    val remainingCap: Int? = null,
    val fullCap: Int? = null,
    val averageCurrent: Int? = null,
    val maxCurrent: Int? = null,
    val averagePower: Int? = null
) {

    companion object {
        private const val LEVEL_LENGTH = 2
        private const val OTHER_FIELD_LENGTH = 4
    }

    object Factory : ResponseObjectFactory<BatteryResponse> {

        /**
         * Offsets of extended field n: n = 0 (voltage) spans 2 until 6, and n = 8 (averagePower)
         * spans 34 until 38. A complete payload therefore needs 38 characters.
         */
        private fun fieldStart(n: Int) = LEVEL_LENGTH + n * OTHER_FIELD_LENGTH
        private fun fieldEnd(n: Int) = LEVEL_LENGTH+ (n + 1) * OTHER_FIELD_LENGTH

        override fun factory(response: Response<BatteryResponse>): BatteryResponse {
            val level = response.stringPayload.substring(0, LEVEL_LENGTH).parseFSTPProtocolNumberToInt()

            // A payload of exactly two characters holds only the level and skips the extended
            // parse.
            return if (response.stringPayload.length > LEVEL_LENGTH) {
                try {
                    BatteryResponse(
                        batteryLevel = level,
                        voltage = response.stringPayload.substring(fieldStart(0), fieldEnd(0)).parseFSTPProtocolNumberToInt(),
                        flags = response.stringPayload.substring(fieldStart(1), fieldEnd(1)).parseFSTPProtocolNumberToInt(),
                        nominalAvailableCap = response.stringPayload.substring(fieldStart(2), fieldEnd(2)).parseFSTPProtocolNumberToInt(),
                        fullAvailableCap = response.stringPayload.substring(fieldStart(3), fieldEnd(3)).parseFSTPProtocolNumberToInt(),
                        remainingCap = response.stringPayload.substring(fieldStart(4), fieldEnd(4)).parseFSTPProtocolNumberToInt(),
                        fullCap = response.stringPayload.substring(fieldStart(5), fieldEnd(5)).parseFSTPProtocolNumberToInt(),
                        averageCurrent = response.stringPayload.substring(fieldStart(6), fieldEnd(6)).parseFSTPProtocolNumberToInt(),
                        maxCurrent = response.stringPayload.substring(fieldStart(7), fieldEnd(7)).parseFSTPProtocolNumberToInt(),
                        averagePower = response.stringPayload.substring(fieldStart(8), fieldEnd(8)).parseFSTPProtocolNumberToInt()
                    )
                } catch (throwable: Throwable) {
                    // A payload cut short, for example 20 characters, makes substring throw
                    // partway through. The fields already parsed are discarded, so all nine become
                    // null rather than only the missing ones.
                    throwable.handle()
                    BatteryResponse(batteryLevel = level, voltage = null, flags = null, nominalAvailableCap = null, fullAvailableCap = null, remainingCap = null, fullCap = null, averageCurrent = null, maxCurrent = null, averagePower = null)
                }
            } else{
                BatteryResponse(batteryLevel = level, voltage = null, flags = null, nominalAvailableCap = null, fullAvailableCap = null, remainingCap = null, fullCap = null, averageCurrent = null, maxCurrent = null, averagePower = null)
            }
        }
    }

}
