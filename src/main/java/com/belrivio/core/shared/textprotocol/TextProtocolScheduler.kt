/*
 * Schedules outgoing protocol requests over a UART service and tracks them until each one's final
 * result completes. queueRequest stamps a request with scheduler settings, a sequence index and a
 * priority, then puts it in a priority queue whose processElement assigns an id, records the
 * request as sent, sends it and throttles. Sent requests wait in an ordered list until their final
 * result completes; cleanupRequests only removes them from the front. Send failures and timeouts
 * found by checkForTimeouts go through retryRequestOrThrow, which either re-queues or fails them.
 * The sequence counter, the sent list and the queue are shared, and each is accessed only through
 * its own lock.
 */
package com.belrivio.core.shared.textprotocol

import com.belrivio.core.shared.data.AtomicVar
import com.belrivio.core.shared.exception.ProtocolRequestException
import com.belrivio.core.shared.exception.TextProtocolException
import com.belrivio.core.shared.exception.bluetooth.BluetoothDisconnectedException
import com.belrivio.core.shared.exception.info.stack
import com.belrivio.core.shared.exception.info.handle
import com.belrivio.core.shared.platform.Log
import com.belrivio.core.shared.platform.Platform
import com.belrivio.core.shared.promise.Task
import com.belrivio.core.shared.promise.TaskPlatform
import com.belrivio.core.shared.promise.TimeoutException
import com.belrivio.core.shared.textprotocol.definition.MessageID
import com.belrivio.core.shared.textprotocol.protocol.CRPProtocolRequest
import com.belrivio.core.shared.uart.UARTServiceInterface
import com.belrivio.core.shared.util.SingleRunQueue
import com.belrivio.core.shared.util.SingleRunQueueUnit
import com.soywiz.kds.TGenPriorityQueue
import com.soywiz.klock.DateTime
import com.soywiz.klock.TimeSpan
import com.soywiz.klock.milliseconds
import com.soywiz.klock.seconds
import com.soywiz.korio.async.delay
import kotlinx.coroutines.CoroutineScope

class TextProtocolScheduler(
    val uartService: UARTServiceInterface,
    val nextIdFactory: () -> MessageID
) {
    private var currentCheckTimeoutTask: Task<*>? = null

    /**
     * Allowed delta between lastSuccessfulResponse and now()
     */
    var packetTimeout = DEFAULT_PACKET_TIMEOUT

    /**
     * Maximum number of retries per Request
     */
    var maxRetries = MAX_RETRIES

    /**
     * Read once from the UART service at construction; processElement compares against this field
     * on every throttle poll, so later changes take effect immediately.
     */
    var maxRequestsWithoutResponse = uartService.maxNumberOfRequestsWithoutAck

    /**
     * Sequence number for requests
     */
    private val requestSeq = AtomicVar(0L)

    /**
     * List of all Requests that have been sent, but have not yet received the
     * final Response
     */
    private val requestsSentButNoAck = AtomicVar(ArrayList<CRPProtocolRequest<Any>>())
    private val requestQueue = RequestQueue()

    /**
     * Both counts are snapshots taken under the respective lock and may be stale as soon as they
     * return.
     */
    val queuedRequests: Int
        get() = requestQueue.lockedQueue { it.size }
    val sentRequestsWithoutResponse: Int
        get() = requestsSentButNoAck.withLockBlocking { it.size }

    /**
     * Success cleanup is hooked only to a result that completes without an exception; failures are
     * handled by retryRequestOrThrow and cancelRequests instead.
     */
    fun <T> queueRequest(protocolRequest: CRPProtocolRequest<T>, highPriority: Boolean): Task<Unit> {
        prepareProtocolRequest(protocolRequest, highPriority)
        protocolRequest.finalResultDeferredObject
            .invokeOnCompletion { exception ->
                // Successfully done -> cleanup
                if (exception == null) {
                    @Suppress("UNCHECKED_CAST")
                    val rawRequest = protocolRequest as CRPProtocolRequest<Any>
                    markRequestAsSuccessful(rawRequest)
                }
            }

        @Suppress("UNCHECKED_CAST")
        return Task(requestQueue.enqueue(protocolRequest as CRPProtocolRequest<Any>))
    }

    /**
     * Set all parameters of the request prior to enqueuing
     */
    private fun <T> prepareProtocolRequest(protocolRequest: CRPProtocolRequest<T>, highPriority: Boolean) {
        protocolRequest.schedulerInfo = SchedulerInfo().apply {
            this.highPriority = highPriority
            // Per-request settings from the request source win over the scheduler defaults, and
            // they are copied now, so later changes to the scheduler fields do not affect requests
            // already queued.
            this.maxRetries = protocolRequest.requestSource.maxRetries ?: this@TextProtocolScheduler.maxRetries
            this.timeout = protocolRequest.requestSource.timeout ?: packetTimeout
        }
        // Lock and set the next fifo index from the sequence
        this.requestSeq.updateBlocking { it + 1 }.let {
            protocolRequest.fifoIndex = it
        }
        // Ensures a priority is set
        if (protocolRequest.priority == null) {
            protocolRequest.priority = if (highPriority) HIGH_PRIORITY else DEFAULT_PRIORITY
        }
    }

    fun retryRequestOrThrow(protocolRequest: CRPProtocolRequest<Any>, t: Throwable) {
        // do not schedule a retry if the request is already queued
        if (requestQueue.lockedQueue { it.any { element -> element.element.id == protocolRequest.id } }) {
            return
        }

        // Tracked on every call that passes the guard, including the final failure.
        Platform.analytics.trackEvent("REQUEST_RETRY_ERROR", hashMapOf(
            "payload" to protocolRequest.payload.toString(),
            "request_string" to protocolRequest.toString(),
            "retry_count" to (protocolRequest.schedulerInfo as SchedulerInfo).numberOfRetries.toString(),
            "exception" to (t::class.simpleName ?: ""),
            "exc_message" to (t.message ?: ""),
            "exc_stack" to t.stack.joinToString()
        ))

        // The failure is reported even when the request will be retried.
        ProtocolRequestException(protocolRequest, t).handle()

        val schedulerInfo = protocolRequest.schedulerInfo as SchedulerInfo
        // With maxRetries 3, numberOfRetries goes 1, 2, 3 on the first three failures, so the
        // request is sent up to four times and the fourth failure fails it.
        if (schedulerInfo.numberOfRetries < schedulerInfo.maxRetries) {
            Log.d(TAG, "Retry failed request: $protocolRequest")
            // Retry the Request, re-add it to the queue and mark for retry
            schedulerInfo.numberOfRetries++
            schedulerInfo.markedForRetry = true

            // Re-add this request together with all requests that were sent before it
            requestQueue.enqueueAll(
                requestsSentButNoAck.withLockBlocking {
                    // With sent list [A, B, C] and B failing, A and B are removed and re-queued
                    // while C stays. If the request is not in the list, indexOf gives -1,
                    // slice(0..-1) is empty and nothing is re-queued.
                    val currentIndex = it.indexOf(protocolRequest)
                    val redoRequests = it.slice(0..currentIndex)
                    it.removeAll(redoRequests)
                    redoRequests
                })
        } else {
            // stop retrying and fail the request
            Log.d(TAG, "Exception for failed request: $protocolRequest")
            // Removed by id rather than by reference, so any entry with the same id goes too.
            requestsSentButNoAck.withLockBlocking { list ->
                list.removeAll { it.id == protocolRequest.id }
            }
            // A result that was already completed, for example by a response, is left as is.
            if (!protocolRequest.finalResultDeferredObject.isCompleted) {
                protocolRequest.finalResultDeferredObject.completeExceptionally(
                    ProtocolRequestException(protocolRequest, t)
                )
            }
        }

        cleanupRequests()
    }

    private fun markRequestAsSuccessful(protocolRequest: CRPProtocolRequest<Any>) {
        (protocolRequest.schedulerInfo as? SchedulerInfo)?.apply {
            requestSuccessful = true
        }
        // Without a send time, a request that has an id is only logged through the branch below
        // when it has none.
        val lastSuccessfulSend = (protocolRequest.schedulerInfo as SchedulerInfo).lastSuccessfulSend
        if (lastSuccessfulSend != null) {
            val delta = DateTime.now().unixMillisLong - lastSuccessfulSend.unixMillisLong
            Log.d(TAG, "Successful request $protocolRequest in $delta ms")
        } else if (protocolRequest.id == null) {
            // The answer can come before send() returns and sets the send time; a request without
            // an id was never taken for sending.
            TextProtocolException("Successful request that was never sent: $protocolRequest\n Debug: ${protocolRequest.debugInfo}").handle()
        }

        cleanupRequests()
    }

    /**
     * Only the head of the list is removed. In [A pending, B done], nothing is cleared until A
     * completes, and then A and B go together.
     */
    private fun cleanupRequests() {
        requestsSentButNoAck.withLockBlocking {
            var cleared = 0
            // Remove successful or completed requests from the front of the list
            while ((it.firstOrNull()?.schedulerInfo as? SchedulerInfo)?.requestSuccessful == true ||
                it.firstOrNull()?.finalResultDeferredObject?.isCompleted == true
            ) {
                it.removeAt(0)
                cleared++
            }

            // Reset the send time of the remaining requests
            if (cleared > 0) {
                // Restarting every remaining send time means the new head's timeout counts from
                // the moment the request ahead of it finished, not from its own send.
                it.forEach { seenRequest ->
                    (seenRequest.schedulerInfo as SchedulerInfo).lastSuccessfulSend = DateTime.now()
                }
            }
        }
    }

    /**
     * Check to see if any request were not answered in time, if so, fail them!
     */
    internal fun checkForTimeouts(): Task<Unit> = Task<Unit> {
        // Only the head of the sent list is examined on each pass.
        currentCheckTimeoutTask?.cancel()
        val requestToRetry = requestsSentButNoAck.withLockAsync {
            val request = it.firstOrNull()
            if (request != null) {
                val schedulerInfo = request.schedulerInfo as SchedulerInfo
                // This was already retried and can be ignored (waiting for resend)
                if (!schedulerInfo.markedForRetry &&
                    // Request is already marked as completed and can be ignored
                    !schedulerInfo.requestSuccessful) {
                    // A request without a send time has not been sent yet and never times out.
                    // With a timeout of 2 s, a head last stamped 2.5 s ago is retried.
                    val timedOut = schedulerInfo.lastSuccessfulSend?.let { lastSend ->
                        (DateTime.now() - lastSend) > schedulerInfo.timeout
                    } ?: false
                    if (timedOut) {
                        // The flag is set while the lock is still held, so later passes skip this
                        // head until processElement clears the flag after resending.
                        schedulerInfo.markedForRetry = true
                        return@withLockAsync request
                    }
                }
            }
            null
        }

        requestToRetry?.let {
            retryRequestOrThrow(it, TimeoutException())
        }

        // Keep checking while requests are still waiting for a response
        if (requestsSentButNoAck.withLockAsync {
            it.isNotEmpty()
        }) {
            // Uses the scheduler-wide packetTimeout, so with the default 2 s it rechecks every 500
            // ms regardless of per-request timeouts. Each successful send in processElement starts
            // another chain as well.
            Task.sleep(packetTimeout / 4).onSuccess {
                checkForTimeouts()
            }
        }
    }

    fun cancelRequests(reason: Throwable? = null) {
        // Used when no reason is given, with code -1 and reason UNKNOWN.
        val cancelException = reason ?: BluetoothDisconnectedException(
            -1,
            BluetoothDisconnectedException.Reason.UNKNOWN,
            "Cancelling Requests due to unknown reason."
        )

        // The queue is copied under its mutex, and the cancellations run on the copy after the
        // lock is released.
        requestQueue.lockedQueue {
            it.toList()
        }.forEach { element ->
            try {
                // Queued requests are only cancelled through their token; processElement then
                // skips them without sending.
                element.element.cancellationToken.cancel(cancelException)
            } catch (e: Throwable) {
                e.handle()
            }
        }

        // Sent requests are failed but not removed here; cleanupRequests drops completed ones from
        // the front later.
        requestsSentButNoAck.withLockBlocking {
            it.filter { request -> !request.finalResultDeferredObject.isCompleted }
        }.forEach { request ->
            if (!request.finalResultDeferredObject.isCompleted) {
                try {
                    request.finalResultDeferredObject.completeExceptionally(cancelException)
                } catch (e: Throwable) {
                    e.handle()
                }
            }
        }
    }

    /**
     * Looks through the requestsSentButNoAck list for a request with the given ID.
     */
    internal fun getRequestById(id: MessageID): CRPProtocolRequest<Any>? {
        // Matches only requests already moved into the sent list by processElement, not ones still
        // queued.
        return requestsSentButNoAck.withLockBlocking {
            it.firstOrNull { request -> request.id == id }
        }
    }

    inner class RequestQueue : SingleRunQueueUnit<CRPProtocolRequest<Any>>() {
        /**
         * The comparison is negated, so the request that compares greater ends up at the head and
         * is dequeued first.
         */
        internal val internalPriorityQueue = TGenPriorityQueue<SingleRunQueue.QueueElement<CRPProtocolRequest<Any>, Unit>> { a, b ->
            // Reverse order so that the greater request is dequeued first
            a.element.compareTo(b.element) * -1
        }

        override var queue: SingleRunQueue.RunQueue<CRPProtocolRequest<Any>, Unit> =
            object : SingleRunQueue.RunQueue<CRPProtocolRequest<Any>, Unit> {
                override fun isEmpty(): Boolean {
                    return internalPriorityQueue.size == 0
                }

                override fun enqueue(element: SingleRunQueue.QueueElement<CRPProtocolRequest<Any>, Unit>) {
                    internalPriorityQueue.add(element)
                }

                override fun dequeue(): SingleRunQueue.QueueElement<CRPProtocolRequest<Any>, Unit>? {
                    // Returns null on an empty queue instead of calling removeHead.
                    return if (internalPriorityQueue.size > 0) {
                        internalPriorityQueue.removeHead()
                    } else {
                        null
                    }
                }
            }

        override fun onError(t: Throwable) = t.handle()

        /**
         * Runs the block under the queue's mutex. This is how the retry guard, queuedRequests and
         * cancelRequests read the priority queue.
         */
        fun <R> lockedQueue(block: (TGenPriorityQueue<SingleRunQueue.QueueElement<CRPProtocolRequest<Any>, Unit>>) -> R): R {
            return accessQueueWithMutex {
                block.invoke(internalPriorityQueue)
            }
        }

        /**
         * Each access creates a new scope.
         */
        override val coroutineScope: CoroutineScope
            get() = TaskPlatform.createCoroutineScope()

        override suspend fun processElement(element: CRPProtocolRequest<Any>) {
            if (element.cancellationToken.isCancellationRequested) {
                Log.d(TAG, "Done with one Request due to cancel")
                return
            }
            // The id is assigned on first processing and kept across retries, so a response to an
            // earlier send still matches.
            if (element.id == null) {
                element.id = nextIdFactory()
            }
            if (element.finalResultDeferredObject.isCompleted) {
                Log.d(TAG, "Done with one Request due to complete")
                return
            }
            // The request is added before it is encoded and sent, so a response that arrives
            // before send returns can be found by getRequestById.
            requestsSentButNoAck.withLockAsync { requests ->
                requests.add(element)
            }
            val encodedMessage = element.toEncodedMessage()

            // The result may complete during encoding; cleanupRequests then drops it if it has
            // reached the front.
            if (element.finalResultDeferredObject.isCompleted) {
                cleanupRequests()
                Log.d(TAG, "Done with one Request due to complete")
                return
            }
            try {
                uartService.send(
                    encodedMessage,
                    (element.schedulerInfo as SchedulerInfo).highPriority,
                    element.cancellationToken
                ).await()

                // Clearing the flag re-enables timeout checks for this request, and the send time
                // starts its timeout window.
                element.apply {
                    (schedulerInfo as SchedulerInfo).markedForRetry = false
                    (schedulerInfo as SchedulerInfo).lastSuccessfulSend = DateTime.now()
                }

                // Trigger the timeout check chain
                checkForTimeouts()
            } catch (e: Throwable) {
                // A request that already has a result is not retried even though its send failed.
                if (!element.finalResultDeferredObject.isCompleted) {
                    retryRequestOrThrow(element, e)
                }
                Log.d(TAG, "Cancelling because send not successful")
                return
            }

            // Wait while [maxRequestsWithoutResponse] or more sent requests are still active
            while (requestsSentButNoAck.withLockAsync {
                it.filter { request -> request.finalResultDeferredObject.isActive }.size >= maxRequestsWithoutResponse
            }
            ) {
                delay(10.milliseconds)
            }
            Log.d(TAG, "Done with one Request")
        }
    }

    class TextProtocolSchedulerException(message: String = "Scheduler Exception", previous: Throwable? = null) :
        TextProtocolException(message, previous)

    /**
     * Per-request state stored on the request's schedulerInfo and cast back wherever it is used.
     */
    class SchedulerInfo {
        internal var numberOfRetries = 0
        internal var highPriority: Boolean = false
        internal var timeout = DEFAULT_PACKET_TIMEOUT
        internal var lastSuccessfulSend: DateTime? = null
        /**
         * Set when a retry is scheduled or a timeout is detected, and cleared after the next
         * successful send.
         */
        internal var markedForRetry = false
        internal var maxRetries: Int = MAX_RETRIES
        /**
         * Set from the completion callback and read by cleanupRequests and checkForTimeouts.
         */
        internal var requestSuccessful = false
    }
    companion object {
        private val TAG = TextProtocolScheduler::class.simpleName!!
        const val MAX_RETRIES = 3
        const val DEFAULT_PRIORITY = 1
        const val HIGH_PRIORITY = 10
        val DEFAULT_PACKET_TIMEOUT = 2.seconds
    }
}
