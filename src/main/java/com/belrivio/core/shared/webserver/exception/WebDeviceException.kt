/*
 * Throwable carrying a developer message, optional text meant for the user and an optional cause;
 * the shared interface reports it as neither critical nor ignorable.
 */
package com.belrivio.core.shared.webserver.exception

import com.belrivio.core.shared.exception.info.BELRIVIOExceptionInterface

class WebDeviceException(
    override val message: String,
    val userMessage: String? = null,
    override val cause: Throwable? = null,
) : Throwable(message), BELRIVIOExceptionInterface {

    override fun optUserMessage() = userMessage

    override fun developerMessage() = message

    override fun isCritical() = false

    override fun isIgnorable() = false
}
