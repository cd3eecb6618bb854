/*
 * Error for too many devices, which the interface overrides mark as not critical but presentable
 * to the user.
 */
package com.belrivio.core.shared.exception

import com.belrivio.core.shared.exception.info.BELRIVIOExceptionInterface

class TooManyDevicesException(message: String) : Exception(message), BELRIVIOExceptionInterface {
    override fun isCritical() = false
    override fun isUserPresentable() = true
}
