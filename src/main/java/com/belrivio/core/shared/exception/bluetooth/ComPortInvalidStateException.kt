/*
 * Reports a COM port operation attempted in the wrong port state. It keeps that state for
 * diagnostics and marks the error as not critical.
 */
package com.belrivio.core.shared.exception.bluetooth

import com.belrivio.core.shared.exception.info.BELRIVIOExceptionInterface
import com.belrivio.core.windows.bluetooth.com.BELRIVIOBlueComPort

class ComPortInvalidStateException(val currentState: BELRIVIOBlueComPort.ComPortState,
                                   message: String
                                   ) : Exception(message), BELRIVIOExceptionInterface {
    /**
     * Puts "CurrentState: " and the state before the interface's default developer message,
     * separated by a space.
     */
    override fun developerMessage() = "CurrentState: $currentState ${super.developerMessage()}"
    override fun isCritical() = false
}
