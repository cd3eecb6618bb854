/*
 * Parses a device info payload made of three length-prefixed strings: a two-character type length
 * and the type, a two-character serial length and the serial, then a two-character unique ID
 * length and the unique ID. Each length prefix is located from the lengths read before it. Index
 * and number errors are rethrown as MessageFormatException.
 */
package com.belrivio.core.shared.textprotocol.response

import com.belrivio.core.shared.exception.MessageFormatException
import com.belrivio.core.shared.textprotocol.definition.parseFSTPProtocolNumberToInt

class DeviceInfo(val deviceType: String, val uniqueID: String, val serialNumber: String) {

    object Factory : ResponseObjectFactory<DeviceInfo> {
        @OptIn(StringRepresentation::class)
        override fun factory(response: Response<DeviceInfo>): DeviceInfo {
            try {
                val deviceTypeLength = response.stringPayload.substring(0..1).parseFSTPProtocolNumberToInt()
                // With a type length of 3, this prefix sits at 5..6. A serial length of 5 then
                // places the serial at 7..11, the unique ID length at 12..13 and the unique ID
                // from 14.
                val serialNumberLength = response.stringPayload.substring(2 + deviceTypeLength..3 + deviceTypeLength).parseFSTPProtocolNumberToInt()
                val uniqueIDLength = response.stringPayload.substring(4 + deviceTypeLength + serialNumberLength..5 + deviceTypeLength + serialNumberLength).parseFSTPProtocolNumberToInt()
                
                // The check runs only after all three prefixes are read. It rejects negative
                // lengths and payloads too short for the serial. The unique ID range is left to
                // substring, whose exception is caught below.
                if (deviceTypeLength < 0 || serialNumberLength < 0 || response.stringPayload.length < 4 + deviceTypeLength + serialNumberLength) {
                    throw MessageFormatException("wrong format for device info message", response.payload)
                }

                // The arguments follow the constructor order of type, uniqueID and serial, not the
                // payload order of type, serial and unique ID.
                return DeviceInfo(
                    response.stringPayload.substring(2..1 + deviceTypeLength),
                    response.stringPayload.substring(6 + deviceTypeLength + serialNumberLength..5 + deviceTypeLength + serialNumberLength + uniqueIDLength),
                    response.stringPayload.substring(4 + deviceTypeLength..3 + deviceTypeLength + serialNumberLength)
                )
            } catch (ex: IndexOutOfBoundsException) {
                throw MessageFormatException("wrong format for device info message", response.payload, ex)
            } catch (ex: NumberFormatException) {
                throw MessageFormatException("wrong format for device info message", response.payload, ex)
            }
        }
    }
}
