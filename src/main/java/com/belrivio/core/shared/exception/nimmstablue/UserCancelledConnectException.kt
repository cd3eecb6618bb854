package com.belrivio.core.shared.exception.nimmstablue

import com.belrivio.core.windows.bluetooth.BelrivioBlueCodes

/**
 * This exception is thrown, when the user closes the bluetooth-terminal.
 */
class UserCancelledConnectException : BELRIVIOBlueConnectException(BelrivioBlueCodes.NIMERR_BCAPPCLOSED.code) {
    /**
     * A fixed text replaces the translation, but belrivioBlueCode still holds NIMERR_BCAPPCLOSED.
     */
    override val message: String?
        get() = "User cancelled connection attempt."
}
