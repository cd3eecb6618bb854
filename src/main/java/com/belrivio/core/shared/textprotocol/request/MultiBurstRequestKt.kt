/*
 * Assembles the combined burst payload: a hex bitmask of present bursts, then vibrator, LED and
 * beeper sections, then padding.
 */
@file:JvmName("MultiBurstRequestKt")

package com.belrivio.core.shared.textprotocol.request

import com.belrivio.core.shared.textprotocol.action.BeeperBurst
import com.belrivio.core.shared.textprotocol.action.LEDBurst
import com.belrivio.core.shared.textprotocol.action.VibratorBurst
import com.belrivio.core.shared.util.format

fun generateMultiBurstRequestPayload(vibratorBurst: VibratorBurst?, ledBurst: LEDBurst?, beeperBurst: BeeperBurst?): String {
    // Bits are vibrator 8, LED 4, beeper 2, so the mask tops out at 14 ("E"); LED plus beeper only
    // gives 6.
    var bitMask = 0
    var payload = ""

    if (vibratorBurst != null) {
        payload += vibratorBurst.requestPayload
        bitMask += 8
    }
    else {
        // Absent sections are filled with zeros: 10 characters for vibrator, 14 for LED, 10 for
        // beeper.
        payload += "0".repeat(10)
    }
    if (ledBurst != null) {
        payload += ledBurst.requestPayload
        bitMask += 4
    }
    else {
        payload += "0".repeat(14)
    }
    if (beeperBurst != null) {
        payload += beeperBurst.requestPayload
        bitMask += 2
    }
    else {
        payload += "0".repeat(10)
    }
    // trailing padding
    payload += "0".repeat(3)

    return "${format("%X", bitMask)}$payload"
}
