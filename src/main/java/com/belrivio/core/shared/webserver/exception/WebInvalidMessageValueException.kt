/*
 * Follows the same shape as the other web exceptions: developerMessage returns message,
 * optUserMessage may return null, and the exception is flagged neither critical nor ignorable.
 */
package com.belrivio.core.shared.webserver.exception

import com.belrivio.core.shared.exception.info.BELRIVIOExceptionInterface

/**
 * Exception, which we throw if the message value is invalid
 */
class WebInvalidMessageValueException(
    override val message: String,
    val userMessage: String? = null,
    override val cause: Throwable? = null,
) : Throwable(message), BELRIVIOExceptionInterface {

    override fun optUserMessage() = userMessage

    override fun developerMessage() = message

    override fun isCritical() = false

    override fun isIgnorable() = false
}
