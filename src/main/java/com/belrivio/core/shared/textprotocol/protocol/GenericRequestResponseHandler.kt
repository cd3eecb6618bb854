/*
 * Base for request/response handlers over a UART service. Subclasses turn an abstract Request into
 * a CRPProtocolRequest, which the handler queues on a TextProtocolScheduler before waiting for
 * that task. Timeout and retry settings are stored in the scheduler and only forwarded here. The
 * scheduler draws message IDs from getNextRequestId through a function reference.
 */
package com.belrivio.core.shared.textprotocol.protocol

import com.belrivio.core.shared.promise.CancellationToken
import com.belrivio.core.shared.promise.Task
import com.belrivio.core.shared.textprotocol.TextProtocolHandler
import com.belrivio.core.shared.textprotocol.TextProtocolScheduler
import com.belrivio.core.shared.textprotocol.definition.CRPProtocolDefinition
import com.belrivio.core.shared.textprotocol.definition.MessageID
import com.belrivio.core.shared.textprotocol.request.Request
import com.belrivio.core.shared.textprotocolapi.TextProtocolAPI
import com.belrivio.core.shared.uart.UARTServiceInterface
import com.belrivio.core.shared.util.Version
import com.soywiz.klock.TimeSpan

abstract class GenericRequestResponseHandler constructor(protected val uartService: UARTServiceInterface): TextProtocolHandler.RequestResponseHandler {
    override val protocolVersion: Version = TextProtocolAPI.PROTOCOL_VERSION_ALPHA
    override val maxPacketSize: Int
        get() = Math.max(uartService.maxPacketSize, 200)
    override var packetTimeout: TimeSpan
        get() = scheduler.packetTimeout
        set(value) {
            scheduler.packetTimeout = value
        }
    override var maxRetries: Int
        get() = scheduler.maxRetries
        set(value) {
            scheduler.maxRetries = value
        }


    private var currentRequestId = 0

    override fun detachFromUartService(cancellationToken: CancellationToken?): Task<Unit> =
        Task { }

    override fun attachToUartService(cancellationToken: CancellationToken?): Task<Unit> =
        Task {
            // Attaching only enables UART notifications, and detaching does nothing.
            uartService.enableNotifications().await()
        }


    override fun <T> send(request: Request<T>, highPriority: Boolean): Task<CRPProtocolRequest<T>> {
        return Task {
            val newRequest = buildRequest(request)
            val task = scheduler.queueRequest(newRequest, highPriority)
            // The built request object is returned once the scheduler's task completes.
            task.await()
            newRequest
        }
    }

    abstract fun <T> buildRequest(request: Request<T>): CRPProtocolRequest<T>

    /**
     * Pre-increments the counter, so the first ID is built from 1; the CRP modulo and
     * minimum-distance values are passed on to MessageID.
     */
    protected open fun getNextRequestId(): MessageID = MessageID(++currentRequestId, CRPProtocolDefinition.MSG_ID_MODULO, CRPProtocolDefinition.MSG_ID_MIN_DISTANCE)

    internal val scheduler = TextProtocolScheduler(uartService, ::getNextRequestId)

    override fun changeTerminator(newTerminator: Byte): Task<Boolean> =
        Task {
            // The task always completes with false.
            false
        }

    override fun cancelRequests(exception: Throwable?) {
        scheduler.cancelRequests(exception)
    }

}
