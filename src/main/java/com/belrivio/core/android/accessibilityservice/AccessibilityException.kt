package com.belrivio.core.android.accessibilityservice

import com.belrivio.core.shared.exception.info.BELRIVIOExceptionInterface

/**
 * Basic Exception type. It informs if the exception is critical
 */
open class AccessibilityException(message: String, cause: Throwable? = null) : Throwable(message, cause), BELRIVIOExceptionInterface {
    /**
     * Non-critical by default; CriticalAccessibilityException overrides this to true.
     */
    override fun isCritical(): Boolean = false
}
