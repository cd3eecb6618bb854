/*
 * An open layout compatibility error that extends Throwable rather than Exception, so catch blocks
 * for Exception miss it, and it reports itself as non-critical.
 */
package com.belrivio.core.shared.exception

import com.belrivio.core.shared.exception.info.BELRIVIOExceptionInterface

open class LayoutCompatibilityException(message: String, cause: Throwable? = null) : Throwable(message,cause), BELRIVIOExceptionInterface {
    override fun isCritical(): Boolean = false
}
