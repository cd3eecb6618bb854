/*
 * Processes queued elements one at a time: callers enqueue items and get back Deferred results,
 * and a coroutine launched in coroutineScope drains the queue by calling processElement on each
 * element. All queue reads and writes go through accessQueueWithMutex under queueMutex, while
 * runMutex wraps each drain run. The isRunning flag lets a new drain launch only when none is
 * flagged as running. After a run ends, a queue that is still non-empty triggers another launch
 * after a short delay.
 */
package com.belrivio.core.shared.util

import com.belrivio.core.shared.platform.Log
import com.belrivio.core.shared.promise.runBlocking
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

abstract class SingleRunQueue<T, R> {

    /**
     * Subclasses supply the storage and ordering; the shown code reads and writes it only through
     * accessQueueWithMutex.
     */
    protected abstract var queue: RunQueue<T, R>
    abstract val coroutineScope: CoroutineScope
    /**
     * Set before the launch and cleared in the drain's finally; enqueue calls made while it is
     * true only add to the queue.
     */
    private var isRunning = false
    private val queueMutex = Mutex()
    private val runMutex = Mutex()

    protected abstract fun onError(t: Throwable)
    protected abstract suspend fun processElement(element: T): R

    /**
     * The element is queued before a drain is requested, so an already running loop can still
     * dequeue it.
     */
    fun enqueue(element: T): Deferred<R> {
        val queueElement = QueueElement(element, CompletableDeferred<R>())
        accessQueueWithMutex { it.enqueue(queueElement) }
        processQueueIfNeeded()
        return queueElement.deferred
    }

    fun enqueueAll(redoRequests: Collection<T>): List<Deferred<R>> {
        val elements = redoRequests.map { QueueElement(it, CompletableDeferred<R>()) }
        // All elements are added inside one locked block, so a dequeue cannot interleave between
        // them.
        accessQueueWithMutex { queue -> elements.forEach { queue.enqueue(it) } }
        processQueueIfNeeded()
        return elements.map { it.deferred }
    }

    fun <S>accessQueueWithMutex(block: (RunQueue<T, R>) -> S): S {
        return runBlocking {
            queueMutex.withLock {
                block(this@SingleRunQueue.queue)
            }
        }
    }

    private fun processQueueIfNeeded() {
        if (!isRunning) {
            isRunning = true
            coroutineScope.launch {
                runMutex.withLock {
                    try {
                        processQueue()
                    } catch (e: Throwable) {
                        Log.d(this::class.simpleName!!, "Got error ${e.message} in Queue")
                    } finally {
                        isRunning = false
                    }
                }
                // elements may have been added while the run was finishing
                if (accessQueueWithMutex { !it.isEmpty() }) {
                    // The short pause comes before relaunching; processQueueIfNeeded checks
                    // isRunning again, so at most one launch follows here.
                    delay(10)
                    processQueueIfNeeded()
                }
            }
        }
    }

    suspend fun processQueue() {
        while (true) {
            // A null from dequeue ends this run.
            val element = accessQueueWithMutex { it.dequeue() } ?: return
            try {
                element.deferred.complete(processElement(element.element))
            } catch (throwable: Throwable) {
                // A failure goes only to that element's caller, and the loop moves on to the next
                // element.
                element.deferred.completeExceptionally(throwable)
            }
        }
    }

    data class QueueElement<T, R>(
        val element: T,
        val deferred: CompletableDeferred<R>
    )

    interface RunQueue<T, R> {
        fun enqueue(element: QueueElement<T, R>)
        fun dequeue(): QueueElement<T, R>?
        fun isEmpty(): Boolean
    }
}
