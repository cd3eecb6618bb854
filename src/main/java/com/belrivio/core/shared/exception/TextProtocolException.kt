/*
 * Open base for text-protocol errors, passing the message and the optional reason straight to
 * Exception.
 */
package com.belrivio.core.shared.exception

open class TextProtocolException(message: String, reason: Throwable? = null) : Exception(message, reason)
