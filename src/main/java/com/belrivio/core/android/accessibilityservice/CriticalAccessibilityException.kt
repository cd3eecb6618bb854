/*
 * Marks an accessibility failure as critical by making isCritical return true.
 */
package com.belrivio.core.android.accessibilityservice

/**
 * Critical variant of [AccessibilityException].
 */
class CriticalAccessibilityException(message: String, cause: Throwable? = null) : AccessibilityException(message, cause) {
    override fun isCritical(): Boolean = true
}
