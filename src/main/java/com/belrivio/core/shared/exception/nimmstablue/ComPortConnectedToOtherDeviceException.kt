package com.belrivio.core.shared.exception.nimmstablue

/**
 * Occurs, when a comport is now used to connect to a different device that was on the same port previously.
 */
class ComPortConnectedToOtherDeviceException(message : String = "ComPort is now used to connect to a different device. Cancelling connection.", cause: Throwable? = null) : BELRIVIOBlueConnectException(message = message, cause = cause) {
    /**
     * Always ignorable, whatever the code, unlike the code-based check in the base class.
     */
    override fun isIgnorable(): Boolean = true
}
