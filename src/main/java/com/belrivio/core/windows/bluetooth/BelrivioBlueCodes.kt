/*
 * Maps the native scanner library's integer results to readable messages, with zero for success
 * and negative values for failures. translateErrorMessage looks a code up by absolute value and
 * falls back to a generic text when no constant matches.
 */
package com.belrivio.core.windows.bluetooth

import kotlin.math.abs

enum class BelrivioBlueCodes(val code: Int, val message: String = "Undefined error: $code") {
    NIMERR_OK(0, "OK"),
    NIMERR_MEMFAIL(-10, "Fatal: Memory Request failed"),
    NIMERR_NOCOM(-11, "No free COM port with scanner found. Please connect (another) bluetooth stick."),
    NIMERR_NONIMMSTA(-12, "No COM Port with active scanner found. Please connect bluetooth stick."),
    NIMERR_COMSTOP(-13, "Error on stopping thread processing for COM"),
    NIMERR_THRFAIL(-14, "Error on starting COM thread"),
    NIMERR_NOCOMOPEN(-15, "No scanner COM port is open - Use FindScanner() first"),
    NIMERR_STARTBARCODE(-16, "Starting the Barcode App failed"),
    NIMERR_BCAPPCLOSED(-17, "Barcode App closed manually before connected"),
    NIMERR_BCAPPERROR(-18, "Unexpected error occurred during waiting for barcode app"),
    NIMERR_CONNECT_TOUT(-19, "Timeout during wait for barcode"),
    NIMERR_HWID_LENGTH(-20, "Hardware id of scanner too long"),
    NIMERR_NOCONREPLY(-21, "Missing successful '#Connected!' string"),
    NIMERR_INV_SEND_LEN(-22, "Send data len is <= 0 or >= max buf size"),
    NIMERR_SEND_TOUT(-23, "Send data timeout (actual default = 3 sec)"),
    NIMERR_CONNECT_CANCEL(-24, "Connecting is cancelled by some other task/action"),
    NIMERR_SCANNER_ACTIVE(-25, "Some function was called, but the scanner is already/still doing some action"),
    NIMERR_IS_CONNECTING(-26, "Scanner is in connecting mode"),
    NIMERR_NOT_CONNECTED(-27, "Scanner is not connected"),
    NIMERR_WAIT_CONNECTING(-99, "Waiting for connecting... Call only allowed in Connected state"),
    NIMERR_NO_COM_ACTIVE(-100, "ComPort not active (anymore)"),
    NIMERR_INVALID_SCID(-101, "Invalid Scanner ID");

    companion object {
        /**
         * The lookup matches on absolute value, so a code reported with either sign still
         * resolves. For example, both 10 and -10 return the memory-failure text, while an
         * unmatched 5 yields "Undefined error: 5".
         */
        fun translateErrorMessage(code: Int): String {
            // find returns the first match, and that match is unique because no two constants
            // share an absolute code.
            val codes = values().find { abs(it.code) == abs(code) }
            return codes?.message ?: "Undefined error: $code"
        }
    }
}
