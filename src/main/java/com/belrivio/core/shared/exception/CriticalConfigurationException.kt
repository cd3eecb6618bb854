package com.belrivio.core.shared.exception

import com.belrivio.core.shared.exception.info.BELRIVIOExceptionInterface

/**
 * Is thrown when a critical configuration was not done properly.
 */
class CriticalConfigurationException(message: String, cause: Throwable? = null) : Exception(message, cause),
    BELRIVIOExceptionInterface {
    /**
     * This exception is always critical and never ignorable, whatever its message or cause.
     */
    override fun isCritical(): Boolean = true
    override fun isIgnorable(): Boolean = false
}
