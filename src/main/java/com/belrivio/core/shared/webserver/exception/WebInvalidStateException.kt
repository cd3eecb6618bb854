/*
 * Throwable whose developer message is its message, with user text and cause defaulting to null;
 * the interface reports it as non-critical and non-ignorable.
 */
package com.belrivio.core.shared.webserver.exception

import com.belrivio.core.shared.exception.info.BELRIVIOExceptionInterface

class WebInvalidStateException(
    override val message: String,
    val userMessage: String? = null,
    override val cause: Throwable? = null,
) : Throwable(message), BELRIVIOExceptionInterface {

    override fun optUserMessage() = userMessage

    override fun developerMessage() = message

    override fun isCritical() = false

    override fun isIgnorable() = false
}
