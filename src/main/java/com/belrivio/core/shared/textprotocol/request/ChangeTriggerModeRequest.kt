/*
 * Sends a ChangeTriggerMode acknowledged request carrying a picking mode and a trigger mode, and
 * offers case-insensitive lookups that turn names into those modes.
 */
package com.belrivio.core.shared.textprotocol.request

import com.belrivio.core.shared.exception.InvalidArgumentException
import com.belrivio.core.shared.promise.CancellationToken
import com.belrivio.core.shared.textprotocol.definition.toFSTPProtocol
import com.belrivio.core.shared.textprotocol.message.EncodedMessage

/**
 * Payload order is picking mode first, then trigger mode, each encoded with width 1; e.g. Touch
 * with picking enabled yields toFSTPProtocol(1, 1) followed by toFSTPProtocol(2, 1).
 */
open class ChangeTriggerModeRequest(scanTriggerMode: ScanTriggerMode,
                                    pickingMode: ScanPickingMode = ScanPickingMode.DISABLED,
                                    cancellationToken: CancellationToken? = null) :
        AckRequest(
            "ChangeTriggerMode",
            EncodedMessage(toFSTPProtocol(pickingMode.mode, 1)
                    + toFSTPProtocol(scanTriggerMode.mode,1)),
            cancellationToken) {

    enum class ScanPickingMode(val mode: Int) {
        DISABLED(0),
        ENABLED(1);

        companion object {
            /**
             * Matches on the constant name regardless of case, so "enabled" and "ENABLED" both
             * return ENABLED; an unknown name throws InvalidArgumentException instead of returning
             * null.
             */
            fun findValueIgnoringCase(value: String): ScanPickingMode {
                return values().firstOrNull { it.name.equals(value, ignoreCase = true) }
                        ?: throw InvalidArgumentException("Could not find Enum constant $value for ScanPickingMode")
            }
        }
    }

    enum class ScanTriggerMode(val mode: Int) {
        Disabled(0),
        Button(1),
        Touch(2),
        ButtonAndTouch(3);

        companion object {
            /**
             * Same lookup for trigger modes: "buttonandtouch" resolves to ButtonAndTouch, whose
             * mode is 3.
             */
            fun findValueIgnoringCase(value: String): ScanTriggerMode {
                return ScanTriggerMode.values().firstOrNull { it.name.equals(value, ignoreCase = true) }
                        ?: throw InvalidArgumentException("Could not find Enum constant $value for ScanTriggerMode")
            }
        }
    }
}
