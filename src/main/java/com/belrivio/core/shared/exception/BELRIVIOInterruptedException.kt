package com.belrivio.core.shared.exception

import com.belrivio.core.shared.exception.info.BELRIVIOExceptionInterface

/**
 * Is thrown when a operation is interrupted
 *
 * This exception does not necessarily need to be handled
 *
 * @param message Exception message
 * @param cause Throwable
 */
open class BELRIVIOInterruptedException(message: String? = null, cause: Throwable? = null) : Throwable(message,cause), BELRIVIOExceptionInterface {
    /**
     * Extends Throwable, so catch (e: Exception) misses it; it is flagged non-critical and
     * ignorable.
     */
    override fun isCritical(): Boolean = false
    override fun isIgnorable(): Boolean = true
}
