/*
 * Describes one protocol request: an action name, an encoded payload and the factory that turns
 * the reply into a T, plus optional retry, priority and timeout settings that stay null unless
 * set. Subclasses may override action, payload and the per-version hooks, which here return the
 * fixed values unchanged.
 */
package com.belrivio.core.shared.textprotocol.request

import com.belrivio.core.shared.promise.CancellationToken
import com.belrivio.core.shared.textprotocol.message.EncodedMessage
import com.belrivio.core.shared.textprotocol.response.ResponseObjectFactory
import com.belrivio.core.shared.textprotocol.response.ResponseParser
import com.belrivio.core.shared.util.Version
import com.soywiz.klock.TimeSpan

open class Request<T> internal constructor(
    open val action: String,
    open val payload: EncodedMessage,
    var responseObjectFactory: ResponseObjectFactory<T>,
    cancellationToken: CancellationToken? = null
) {
    open val debugInfo: String
        get() = " [Action: $action, Payload: $payload, Factory: ${responseObjectFactory::class.simpleName}] \n"

    open fun payloadForVersion(version: Version): EncodedMessage {
        return payload
    }

    open fun actionForVersion(protocolVersion: Version): String {
        return action
    }

    /**
     * A request always has a token, either the one passed in or a fresh one, and cancel() triggers
     * that token.
     */
    val cancellationToken = cancellationToken ?: CancellationToken();


    var maxRetries: Int? = null
    var priority: Int? = null
    var timeout: TimeSpan? = null

    fun createResponseParser(): ResponseParser {
        return ResponseParser()
    }

    fun cancel() = cancellationToken.cancel()
}
