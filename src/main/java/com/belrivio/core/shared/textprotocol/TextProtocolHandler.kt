/*
 * Wraps a UART service in a request/response text protocol. At construction it puts its own
 * delegate on the service, keeps the service's earlier delegate and forwards each callback to it,
 * and starts attaching the RequestResponseHandler. getResponseToRequest waits for that attach task
 * and for any pending terminator change before handing the request to the handler, so callers may
 * send right after construction. Incoming bytes are parsed by the handler and reported as events
 * or errors on the TextProtocolHandlerDelegate. A disconnect cancels outstanding requests, and
 * terminator changes are chained so each one waits for the one before.
 */
package com.belrivio.core.shared.textprotocol

import com.belrivio.core.shared.exception.bluetooth.BluetoothDisconnectedException
import com.belrivio.core.shared.exception.info.isIgnorable
import com.belrivio.core.shared.platform.Log
import com.belrivio.core.shared.platform.Platform
import com.belrivio.core.shared.promise.CancellationToken
import com.belrivio.core.shared.promise.Task
import com.belrivio.core.shared.textprotocol.event.Event
import com.belrivio.core.shared.textprotocol.message.EncodedMessage
import com.belrivio.core.shared.textprotocol.protocol.CRPProtocolRequest
import com.belrivio.core.shared.textprotocol.request.Request
import com.belrivio.core.shared.textprotocol.response.Response
import com.belrivio.core.shared.uart.UARTServiceDelegate
import com.belrivio.core.shared.uart.UARTServiceInterface
import com.belrivio.core.shared.util.Version
import com.soywiz.klock.TimeSpan
import kotlin.jvm.Synchronized

class TextProtocolHandler(
        val uartService: UARTServiceInterface,
        responseHandler: RequestResponseHandler,
        cancellationToken: CancellationToken? = null
) {

    private var oldDelegate: UARTServiceDelegate? = null
    private var requestResponseHandler: RequestResponseHandler = responseHandler

    var changeTerminatorTask: Task<Boolean>? = null
        private set

    var initProtocolTask: Task<*>
        private set

    /**
     * Only forwards to the handler; nothing is stored here.
     */
    var packetTimeout
        get() = this.requestResponseHandler.packetTimeout
        set(value) {
            this.requestResponseHandler.packetTimeout = value
        }

    var maxRetries
        get() = this.requestResponseHandler.maxRetries
        set(value) {
            this.requestResponseHandler.maxRetries = value
        }


    val protocolVersion get() = requestResponseHandler.protocolVersion

    /**
     * Stays false until the attach task completes, even while the UART link itself is up.
     */
    val connected get() = uartService.connected && initProtocolTask.isComplete

    val connectedDeviceAddress get() = uartService.deviceAddress

    val maxPacketSize get() = requestResponseHandler.maxPacketSize

    val protocolLog get() = uartService.protocolLog

    var delegate: TextProtocolHandlerDelegate? = null


    /**
     * Runs on a Task bound to the request's cancellation token. Any failure that is not ignorable
     * is sent to analytics along with the full UART protocol log, then rethrown to the caller.
     */
    fun <T> getResponseToRequest(request: Request<T>, highPriority: Boolean = false): Task<Response<T>> {
        return Task(request.cancellationToken) {

            try {
                initProtocolTask.waitForResult()
                // The field is read when the body runs, so the request waits for the latest
                // terminator change started before that point.
                changeTerminatorTask?.waitForResult()

                // Checked after the waits, because they can take long enough for the request to be
                // cancelled.
                throwIfCancel()

                val task = requestResponseHandler.send(request, highPriority)
                // The first await yields the protocol request once the handler has accepted it,
                // and awaitResponse then waits for the device's reply.
                return@Task task.await().awaitResponse()
            } catch (cause: Throwable) {
                if (!cause.isIgnorable) {
                    Platform.analytics.set("UART Log", "Error: ${cause.message}\n\n${uartService.protocolLog}")
                }
                throw cause
            }
        }
    }


    protected val textProtocolUARTServiceDelegate = object : UARTServiceDelegate {
        private var TAG = "textProtocolUARTServiceDelegate"

        override fun didReceive(message: EncodedMessage) {
            super.didReceive(message)
            Log.d(TAG, "didReceive: ${message.toList()}")
            // The earlier delegate gets the raw message before it is parsed.
            oldDelegate?.didReceive(message)
            // Each parsed event goes to the delegate; a parse failure is tracked with the raw
            // message and passed to delegate.onError.
            requestResponseHandler.parseResponse(message) { event ->
                Log.d(TAG, "Event: ${event.eventName}")
                delegate?.onEvent(event)
            }.onError {
                Platform.analytics.trackEvent("Receive Error", hashMapOf(
                        "exception" to it::class.simpleName.orEmpty(),
                        "exc_message" to it.message.orEmpty(),
                        "message_received" to message.toString()
                ))
                delegate?.onError(it)
            }
        }

        override fun onError(throwable: Throwable) {
            super.onError(throwable)
            oldDelegate?.onError(throwable)
            delegate?.onError(throwable)
        }

        override fun didConnect() {
            super.didConnect()
            oldDelegate?.didConnect()
            delegate?.didConnect()
        }

        override fun didDisconnect(reason: BluetoothDisconnectedException.Reason) {
            super.didDisconnect(reason)

            // Pending requests are cancelled before the delegates are told, so they fail with a
            // BluetoothDisconnectedException carrying code -1 and the given reason.
            requestResponseHandler.cancelRequests(BluetoothDisconnectedException(
                    -1, reason, "Device Disconnected"))

            oldDelegate?.didDisconnect(reason)
            delegate?.didDisconnect(reason)
        }
    }

    init {
        // Saved before being replaced, so the earlier delegate keeps receiving every UART
        // callback.
        this.oldDelegate = uartService.delegate

        uartService.delegate = textProtocolUARTServiceDelegate

        // Reading the result rethrows a failed attach. The error then goes to the delegate and the
        // connection is closed.
        initProtocolTask = initConnection(cancellationToken).onComplete {
            try {
                it.result
            } catch (cause: Throwable) {
                delegate?.onError(cause)
                closeConnection()
            }
        }
    }

    private fun initConnection(cancellationToken: CancellationToken? = null): Task<*> {
        return this.requestResponseHandler.attachToUartService(cancellationToken)
    }

    fun closeConnection(reason: BluetoothDisconnectedException.Reason? = null): Task<Unit> {
        return Task {
            // The detach is bounded by cancelAfter(3000), so closing the UART link is not held up
            // forever. Its outcome is awaited at the end so that it becomes this task's result.
            val task = requestResponseHandler.detachFromUartService().cancelAfter(3000)
            task.waitForResult()
            uartService.closeConnection(reason).await()
            task.await()
        }
    }

    /**
     * Synchronized so that reading and replacing changeTerminatorTask happens as one step. Two
     * quick calls therefore run in call order, the second waiting on the first.
     */
    @Synchronized
    fun changeTerminator(newTerminator: Byte): Task<Boolean> {
        val previousTask = changeTerminatorTask
        val task: Task<Boolean> = Task {
            previousTask?.waitForResult()
            return@Task requestResponseHandler.changeTerminator(newTerminator).await()
        }
        changeTerminatorTask = task
        return task
    }

    /**
     * Each callback has an empty default, so implementers override only what they need.
     */
    interface TextProtocolHandlerDelegate {
        fun didConnect() {}
        fun didDisconnect(reason: BluetoothDisconnectedException.Reason) {}
        fun onEvent(event: Event) {}
        fun onError(throwable: Throwable) {}
    }

    /**
     * Supplies the protocol logic that TextProtocolHandler drives: attach and detach, sending,
     * parsing incoming messages, and cancelling requests.
     */
    interface RequestResponseHandler {
        var packetTimeout: TimeSpan
        var maxRetries: Int
        val protocolVersion: Version
        val maxPacketSize: Int

        fun <T> send(request: Request<T>, highPriority: Boolean): Task<CRPProtocolRequest<T>>

        fun parseResponse(message: EncodedMessage, onEvent: (Event) -> Unit): Task<*>

        fun changeTerminator(newTerminator: Byte): Task<Boolean>

        fun attachToUartService(cancellationToken: CancellationToken? = null): Task<*>

        fun detachFromUartService(cancellationToken: CancellationToken? = null): Task<*>

        /**
         * Called with a BluetoothDisconnectedException when the UART service reports a disconnect.
         */
        fun cancelRequests(exception: Throwable? = null)

    }
}
