package com.belrivio.core.shared.exception.info

interface PlatformSpecificExceptionInfo {
    fun isIgnorable(throwable: Throwable): Boolean? = null // null = don't have info
    fun isCritical(throwable: Throwable): Boolean? = null // null = don't have info
    fun userMessage(throwable: Throwable): String? = null // null = don't have info
    /**
     * This never returns null, so an installed hook always overrides the shared isUserPresentable
     * rule.
     */
    fun isUserPresentable(throwable: Throwable) = userMessage(throwable) != null
    fun developerMessage(throwable: Throwable): String? = null  // null = don't have info
}
