package com.belrivio.core.shared.textprotocol.protocol

import com.belrivio.core.shared.promise.CancellationToken
import com.belrivio.core.shared.textprotocol.definition.MessageID
import com.belrivio.core.shared.textprotocol.message.EncodedMessage
import com.belrivio.core.shared.textprotocol.request.Request
import com.belrivio.core.shared.textprotocol.response.Response
import com.belrivio.core.shared.textprotocol.response.ResponseParser
import com.belrivio.core.shared.util.Version
import com.belrivio.core.shared.util.toByteArray
import kotlinx.coroutines.CompletableDeferred

/**
 * A request as sent with the plain CRP framing: '?', the id, the action and the payload.
 * The scheduler sets id, schedulerInfo, fifoIndex and priority; the response handler completes
 * finalResultDeferredObject.
 */
open class CRPProtocolRequest<T>(
    val requestSource: Request<T>,
    val action: String,
    val payload: EncodedMessage,
    val protocolVersion: Version,
    var priority: Int? = null
) : Comparable<CRPProtocolRequest<*>> {
    var id: MessageID? = null
    var schedulerInfo: Any? = null
    var fifoIndex: Long = 0
    val finalResultDeferredObject = CompletableDeferred<Response<T>>()
    val cancellationToken: CancellationToken get() = requestSource.cancellationToken

    val debugInfo: String
        get() = "[Id: $id, Fifo: $fifoIndex, Priority: $priority]" + requestSource.debugInfo

    open fun toEncodedMessage(): EncodedMessage {
        // 63 = '?' marks a request
        var message = EncodedMessage.EMPTY.apply {
            encoding = payload.encoding
        } + 63.toByte()
        id?.let { message += it.toFSTPProtocol().toByteArray() }
        return message + action.toByteArray() + payload
    }

    fun createResponseParser(): ResponseParser = requestSource.createResponseParser()

    /**
     * Waits for the response; cancelling the request's token fails the wait.
     */
    suspend fun awaitResponse(): Response<T> {
        val listener = cancellationToken.listen { finalResultDeferredObject.completeExceptionally(it) }
        try {
            return finalResultDeferredObject.await()
        } finally {
            listener.close()
        }
    }

    /**
     * Higher priority is greater; with equal priority the earlier queued (lower fifoIndex) is greater.
     */
    override fun compareTo(other: CRPProtocolRequest<*>): Int {
        val byPriority = (priority ?: 0).compareTo(other.priority ?: 0)
        return if (byPriority != 0) byPriority else other.fifoIndex.compareTo(fifoIndex)
    }
}
