/*
 * Decodes an update-status response into per-component update states plus an unallocated memory
 * size, and lets callers iterate over the component states. The Factory requires at least 14
 * payload elements: six single status entries, an eight-element memory field, and an optional
 * fifteenth element holding the touch-controller status.
 */
package com.belrivio.core.shared.textprotocol.response

import com.belrivio.core.shared.exception.ResponseInvalidException
import com.belrivio.core.shared.textprotocol.definition.parseFSTPProtocolNumberToInt
import com.belrivio.core.shared.textprotocol.message.parseFSTPProtocolNumberToInt

class UpdateStatusResponse(
    val firmwareUpdateStatus: UpdateStatus,
    val loaderUpdateStatus: UpdateStatus,
    val decoderFirmwareUpdateStatus: UpdateStatus,
    val decoderConfigUpdateStatus: UpdateStatus,
    val bleFirmwareUpdateStatus: UpdateStatus,
    val bleScriptUpdateStatus: UpdateStatus,
    val unallocatedMemorySizeInBytes: Int,
    val touchControllerUpdateStatus: UpdateStatus
) : Iterable<UpdateStatusResponse.UpdateStatus> {

    enum class UpdateStatus(val value: Int) {
        NOT_STARTED(0),
        RECENTLY_STARTED(1),
        IN_PROGRESS(2),
        TRANSMITTED(3),
        COMPLETED(4),
        ERROR(5),
        UNDEFINED(15);

        companion object {
            /**
             * Unknown codes map to UNDEFINED instead of failing, so any parsed integer yields a
             * status.
             */
            fun fromInt(id: Int) = values().firstOrNull { it.value == id } ?: UNDEFINED
        }
    }

    /**
     * Yields the seven status fields in a fixed order; the memory size is not a status and is
     * skipped.
     */
    override fun iterator(): Iterator<UpdateStatus> = listOf(
        firmwareUpdateStatus,
        loaderUpdateStatus,
        decoderFirmwareUpdateStatus,
        decoderConfigUpdateStatus,
        bleFirmwareUpdateStatus,
        bleScriptUpdateStatus,
        touchControllerUpdateStatus
    ).iterator()

    object Factory : ResponseObjectFactory<UpdateStatusResponse> {
        override fun factory(response: Response<UpdateStatusResponse>): UpdateStatusResponse {
            // Elements 0 to 13 are mandatory, and a shorter payload is rejected before any
            // parsing.
            if (response.payload.size < 14) {
                throw ResponseInvalidException("UpdateStatus-Response is not valid: Size need to be at least 14 Bytes: ${response.payload}")
            }
            // Elements 6..13 inclusive form the eight-element memory size, which the slice
            // overload parses as one number.
            return UpdateStatusResponse(
                firmwareUpdateStatus = UpdateStatus.fromInt(parseFSTPProtocolNumberToInt(response.payload[0])),
                loaderUpdateStatus = UpdateStatus.fromInt(parseFSTPProtocolNumberToInt(response.payload[1])),
                decoderFirmwareUpdateStatus = UpdateStatus.fromInt(parseFSTPProtocolNumberToInt(response.payload[2])),
                decoderConfigUpdateStatus = UpdateStatus.fromInt(parseFSTPProtocolNumberToInt(response.payload[3])),
                bleFirmwareUpdateStatus = UpdateStatus.fromInt(parseFSTPProtocolNumberToInt(response.payload[4])),
                bleScriptUpdateStatus = UpdateStatus.fromInt(parseFSTPProtocolNumberToInt(response.payload[5])),
                unallocatedMemorySizeInBytes = parseFSTPProtocolNumberToInt(response.payload.slice(6..13)),
                touchControllerUpdateStatus = if (response.payload.size > 14) {
                    // The touch-controller status is read only when a fifteenth element exists; a
                    // payload of exactly 14 elements reports UNDEFINED.
                    UpdateStatus.fromInt(parseFSTPProtocolNumberToInt(response.payload[14]))
                } else UpdateStatus.UNDEFINED
            )
        }
    }
}
