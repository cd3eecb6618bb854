/*
 * Scan-timeout signal that extends Throwable rather than Exception. The interface overrides flag
 * it as not critical and ignorable.
 */
package com.belrivio.core.shared.exception.bluetooth

import com.belrivio.core.shared.exception.info.BELRIVIOExceptionInterface

class DeviceScanTimeoutException(message: String?,
                                 cause: Throwable?) : Throwable(message, cause),
    BELRIVIOExceptionInterface {
    /**
     * Convenience form that leaves the cause null.
     */
    constructor(message: String) : this(message, null)

    override fun isCritical() = false
    override fun isIgnorable() = true
}
