/*
 * Connects a UART link to the CRP text protocol and decides the message framing from the first
 * ConnectEvent. That event sets whether frames carry an FSTP header with scanner and client
 * addresses. Incoming messages go through parseResponse: events are CRC-checked, acknowledged,
 * filtered against a window of recently seen ids and passed to the callback. Responses are matched
 * to pending scheduler requests and either complete them or are retried. fstpActivated, the two
 * addresses and didConnectDeferred are shared state set by that ConnectEvent, so
 * attachToUartService must finish before buildRequest is called, otherwise buildRequest throws
 * InvalidStateException.
 */
package com.belrivio.core.shared.textprotocol.protocol

import com.belrivio.core.shared.exception.InvalidStateException
import com.belrivio.core.shared.exception.ProtocolRequestException
import com.belrivio.core.shared.exception.info.handle
import com.belrivio.core.shared.platform.Log
import com.belrivio.core.shared.platform.Platform
import com.belrivio.core.shared.promise.CancellationToken
import com.belrivio.core.shared.promise.Task
import com.belrivio.core.shared.promise.TimeoutException
import com.belrivio.core.shared.textprotocol.definition.CRPProtocolDefinition
import com.belrivio.core.shared.textprotocol.definition.FSTPProtocolDefinition
import com.belrivio.core.shared.textprotocol.definition.MessageID
import com.belrivio.core.shared.textprotocol.event.Event
import com.belrivio.core.shared.textprotocol.event.EventParser
import com.belrivio.core.shared.textprotocol.event.TriggerEvent
import com.belrivio.core.shared.textprotocol.message.CRPMessageParser
import com.belrivio.core.shared.textprotocol.message.EncodedMessage
import com.belrivio.core.shared.textprotocol.message.FSTPMessageWithHeader
import com.belrivio.core.shared.textprotocol.request.AckRequest
import com.belrivio.core.shared.textprotocol.request.Request
import com.belrivio.core.shared.textprotocol.security.CRCException
import com.belrivio.core.shared.textprotocolapi.TextProtocolAPI
import com.belrivio.core.shared.uart.UARTServiceInterface
import com.belrivio.core.shared.util.Version
import kotlinx.coroutines.CompletableDeferred

/**
 * Handles writing messages to and reading messages from the UARTService in a way expected by the CRP protocol/services
 */
open class CRPRequestResponseHandler(uartService: UARTServiceInterface) : GenericRequestResponseHandler(uartService) {

    override val protocolVersion: Version
        get() = TextProtocolAPI.PROTOCOL_VERSION_BETA_CRP

    /**
     * Newest event id that advanced the duplicate window; null until the first non-duplicate event
     * is recorded.
     */
    var currentEventReceivedAndAcknowledged: MessageID? = null
    /**
     * One flag per possible id; setEventIdArrived rebuilds it so only the indices from the newest
     * id minus MSG_ID_MIN_DISTANCE up to the newest id are true.
     */
    var eventIdsReceived = BooleanArray(CRPProtocolDefinition.MSG_ID_MODULO) { false }
    /**
     * Null until a ConnectEvent arrives; true if that event came in an FSTP frame, false for a
     * plain CRP frame.
     */
    private var fstpActivated: Boolean? = null

    lateinit var scannerAddress: String
    lateinit var clientAddress: String

    /**
     * Completed once, by the first ConnectEvent; events arriving before it suspend on it in
     * parseResponse.
     */
    private var didConnectDeferred = CompletableDeferred<Unit>()

    /**
     * The FSTP header size is reserved while the framing is still unknown (null) as well as when
     * FSTP is on; only a confirmed plain CRP link gets the full packet size.
     */
    override val maxPacketSize: Int
        get() = super.maxPacketSize - (if (fstpActivated == false) 0 else FSTPProtocolDefinition.HEADER_SIZE)

    override fun attachToUartService(cancellationToken: CancellationToken?): Task<Unit> {
        return Task {
            super.attachToUartService(cancellationToken).await()
            // Fails with TimeoutException if no ConnectEvent completes didConnectDeferred within
            // the 10_000 given to cancelAfter.
            Task<Unit>(didConnectDeferred, cancellationToken).cancelAfter(10_000, TimeoutException()).await()
        }
    }

    override fun <T> buildRequest(request: Request<T>): CRPProtocolRequest<T> {
        return when (fstpActivated) {
            true -> FSTPProtocolRequest(request, request.action, request.payloadForVersion(protocolVersion), protocolVersion, scannerAddress, clientAddress, request.priority)
            false -> CRPProtocolRequest(request, request.action, request.payloadForVersion(protocolVersion), protocolVersion, request.priority)
            else -> throw InvalidStateException("We did not get ConnectEvent, yet.")
        }
    }

    override fun parseResponse(
        message: EncodedMessage,
        onEvent: (Event) -> Unit
    ): Task<Unit> {
        return Task {
            // Messages the parser cannot turn into a CRP message are dropped without error.
            val crpMessage = CRPMessageParser.parseMessage(message, fstpActivated) ?: return@Task

            when {
                crpMessage.isEvent -> {
                    val event =
                        EventParser.parseEventToObject(this@CRPRequestResponseHandler, crpMessage.byteMessageWithoutHeader, crpMessage.dateReceived)
                    // ConnectEvent is exempt from the checksum check; because the comparison is
                    // against false, a null checkSumOk also passes.
                    if (crpMessage.checkSumOk == false && event.eventName != "ConnectEvent") {
                        throw CRCException(crpMessage)
                    }

                    // The framing is taken from the parser's result type: an FSTPMessageWithHeader
                    // switches FSTP on and supplies the addresses that every later request and ACK
                    // reuses.
                    if (event.eventName == "ConnectEvent" && !didConnectDeferred.isCompleted) {
                        if (crpMessage is FSTPMessageWithHeader) {
                            scannerAddress = crpMessage.sourceAddress!!
                            clientAddress = crpMessage.targetAddress!!
                            fstpActivated = true
                        } else {
                            fstpActivated = false
                        }
                    } else {
                        // Non-connect events that arrive before the connection is set up wait
                        // here, so they are never acknowledged with unknown framing.
                        if (!didConnectDeferred.isCompleted) {
                            didConnectDeferred.await()
                        }
                    }

                    // Duplicates are acknowledged too, since the duplicate check only runs
                    // afterwards; TriggerEvents are never acknowledged.
                    if (uartService.connected && event !is TriggerEvent) {
                        Log.d(TAG, "Sending ACK for Event")
                        val message =
                            when (fstpActivated) {
                                true -> FSTPProtocolEventResponse(crpMessage.messageId!!, event, protocolVersion, scannerAddress, clientAddress).toEncodedMessage()
                                else -> CRPProtocolEventResponse(crpMessage.messageId!!, event, protocolVersion).toEncodedMessage()
                            }

                        // A failed ACK send is reported to analytics and handled, but it does not
                        // stop the event from being processed below.
                        uartService.send(message, true)
                            .onError { exc ->
                                Platform.analytics
                                    .trackEvent(
                                        "ACK_ERROR",
                                        hashMapOf(
                                            "exception" to (exc::class.simpleName ?: ""),
                                            "exc_message" to (exc.message ?: "")
                                        )
                                    )
                                handle(exc)
                            }
                    } else {
                        Log.d(TAG, "No ACK for Event")
                    }
                    // The event reaches onEvent only if its id is new for the window.
                    val isDuplicate: Boolean = isEventIdDuplicate(crpMessage.messageId!!)
                    if (!isDuplicate) {
                        setEventIdArrived(crpMessage.messageId!!)

                        // The first ConnectEvent is consumed here and is not passed to onEvent;
                        // ConnectEvents arriving after the connection is set up propagate
                        // normally.
                        if (event.eventName == "ConnectEvent" && !didConnectDeferred.isCompleted) {
                            didConnectDeferred.complete(Unit)
                            event.stopPropagation()
                        }
                        Log.d(TAG, "Will send event")
                        // onEvent runs inside a nested Task that is awaited, so parseResponse
                        // finishes only after the callback returns.
                        Task {
                            if (!event.shouldStopPropagation) {
                                Log.d(TAG, "send event")
                                onEvent(event)
                            }
                        }.await()
                    }
                }
                crpMessage.isResponse -> {
                    // Responses whose id matches no pending request are ignored.
                    val request = scheduler.getRequestById(crpMessage.messageId!!)
                        ?: return@Task

                    if (crpMessage.checkSumOk) {
                        try {
                            val response = request.createResponseParser()
                                .parseResponse(request, crpMessage.byteMessageWithoutHeader)
                            // Reading responseObject inside the try lets any exception its getter
                            // throws reach the catch and trigger a retry.
                            response.responseObject
                            // Guards against completing a request that already has a result.
                            if (!request.finalResultDeferredObject.isCompleted) {
                                request.finalResultDeferredObject.complete(response)
                            }
                        } catch (e: Throwable) {
                            // Any failure while parsing the response is handed to the scheduler,
                            // which either resends the request or rethrows the error.
                            scheduler.retryRequestOrThrow(request, e)
                        }
                    } else {
                        scheduler.retryRequestOrThrow(request, CRCException(crpMessage))
                    }
                }
            }
        }
    }

    /**
     * Only a newer id moves the window. For example, with id 40 and a distance of 10, flags 30 to
     * 40 become true and all others false.
     */
    private fun setEventIdArrived(messageId: MessageID) {
        if (isEventIdGreater(messageId)) {
            currentEventReceivedAndAcknowledged = messageId
            eventIdsReceived = eventIdsReceived.mapIndexed { index, _ -> index in (messageId.id - CRPProtocolDefinition.MSG_ID_MIN_DISTANCE)..messageId.id }.toBooleanArray()
        }
    }

    /**
     * @requires 0 <= eventId.getId() && eventId.getId() <= 255
     */
    private fun isEventIdGreater(eventId: MessageID): Boolean {
        // Returns true while no event id has been recorded.
        return (currentEventReceivedAndAcknowledged == null || currentEventReceivedAndAcknowledged!!.compareTo(eventId) == -1)
    }

    /**
     * Returns false when the UART link forbids changing the terminator or a
     * ProtocolRequestException occurs; any other exception propagates.
     */
    override fun changeTerminator(newTerminator: Byte): Task<Boolean> {
        return Task {
            try {
                var success = false
                if (uartService.allowChangeTerminator) {
                    // The peer is told first and its response awaited, so the request still
                    // travels with the old terminator before the local switch.
                    send(AckRequest("ChangeTerminator", EncodedMessage(newTerminator), this.cancellationToken), true).await().awaitResponse()
                    uartService.changeTerminator(newTerminator).await()
                    success = true
                }
                return@Task success
            } catch (exc: ProtocolRequestException) {
                handle(exc)
            }
            false
        }
    }

    /**
     * @requires 0 <= eventId.getId() && eventId.getId() <= 255
     */
    private fun isEventIdDuplicate(eventId: MessageID): Boolean {
        val cur = currentEventReceivedAndAcknowledged
        if (cur != null) {
            // rel is how many steps eventId lies behind the current id, with wrap-around. For
            // example, with current 3, event 250 and modulo 256: (3 - 250 + 256) % 256 = 9.
            val rel = (cur.id - eventId.id + cur.modulo) % cur.modulo
            // Within the window, the stored flag decides; the current id itself (rel 0) is flagged
            // and so counts as a duplicate. Ids outside the window are treated as new.
            if (rel in 0..CRPProtocolDefinition.MSG_ID_MIN_DISTANCE) {
                return eventIdsReceived[eventId.id]
            }
        }

        return false
    }

    companion object {
        /**
         * Log tag used for all of this class's debug output.
         */
        val TAG = CRPRequestResponseHandler::class.simpleName!!
    }
}
