/*
 * Wraps a coroutine Deferred, or a list of other Tasks, in a promise that is read through await,
 * result or callbacks and stopped through a CancellationToken. Every constructor sets promise or
 * multiTaskPromise first and then calls synchronizeCancellationListeners, which makes a cancelled
 * token cancel this Task. waitForResult runs under a mutex, stores the value or error once and
 * closes that listener; result, await and the on* callbacks then read those stored fields. The
 * companion builds combined, sleeping and repeating tasks from these pieces.
 */
package com.belrivio.core.shared.promise

import com.belrivio.core.shared.exception.InvalidStateException
import com.belrivio.core.shared.exception.info.ThrowablePlatform
import com.belrivio.core.shared.exception.info.mergeStacks
import com.soywiz.klock.TimeSpan
import com.soywiz.korio.async.launch
import com.soywiz.korio.lang.Closeable
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CompletableJob
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class Task<T> {
    companion object {
        const val TAG = "Task"

        @JvmStatic
        fun whenTasks(tasks: Collection<Task<*>>): Task<List<*>> {
            // The combined task awaits only subtasks that carry their own promise, so its result
            // list holds their values in input order.
            return Task<List<*>>(tasks.toList())
        }

        @JvmStatic
        fun waitForAll(tasks: Collection<Task<*>?>): Task<Unit> {
            return Task<Unit> {
                tasks.forEach {
                    // Waits one task after another; waitForResult stores a failure inside the
                    // subtask instead of throwing, so a failing task does not fail this one, and
                    // null entries are skipped.
                    it?.waitForResult()
                }
            }
        }

        @JvmStatic
        fun waitForAll(vararg tasks: Task<*>?): Task<Unit> {
            return waitForAll(tasks.toList())
        }

        @JvmStatic
        fun createNullTask(): Task<Unit?> {
            return Task { null }
        }

        @JvmStatic
        fun sleep(time: Long): Task<Unit> {
            return Task<Unit> { subtask ->
                subtask.throwIfCancel()
                // The delay runs as its own job so that cancelling the token can stop it early;
                // join then returns instead of waiting out the full time.
                val delayTask = subtask.scope.launch {
                    delay(time)
                }
                val cancelListener = subtask.cancellationToken.listen {
                    delayTask.cancel()
                }
                try {
                    delayTask.join()
                } finally {
                    // Closing the listener when the sleep ends, normally or not, keeps the token
                    // from holding it afterwards.
                    cancelListener.close()
                }
            }
        }

        @JvmStatic
        fun sleep(time: TimeSpan): Task<Unit> {
            return sleep(time.millisecondsLong)
        }

        @JvmStatic
        fun interval(
            interval: Long,
            callback: suspend Task<*>.() -> Unit
        ): Task<Unit> {
            return Task<Unit> {
                // The first callback runs only after one full interval; cancelOn ties each sleep
                // to this task's token, so a cancel ends the sleep and the loop.
                while (!it.cancellationToken.isCancellationRequested) {
                    it.throwIfCancel()
                    sleep(interval).cancelOn(it).await()
                    callback.invoke(it)
                }
            }
        }

        @JvmStatic
        fun interval(time: TimeSpan, callback: suspend Task<*>.() -> Unit): Task<Unit> {
            return interval(time.millisecondsLong, callback)
        }
    }

    private val promise: Deferred<T>?
    private var cancellationTokenListener: Closeable? = null

    val cancellationToken: CancellationToken

    /**
     * Runs the body and the on* callbacks; cancellationScope holds only the cancelAfter timers and
     * is cancelled once a result is stored.
     */
    val scope: CoroutineScope = TaskPlatform.createCoroutineScope()
    private val cancellationScope: CoroutineScope = TaskPlatform.createCoroutineScope()
    /**
     * Captured at construction, so onComplete callbacks go back to the thread type that created
     * the Task, not the one that finishes it.
     */
    private val startedOnMainThread = TaskPlatform.isMainThread
    private val supervisor: CompletableJob = SupervisorJob()
    private val mutex = Mutex()
    /**
     * Handed to mergeStacks when the body fails or the task is cancelled.
     */
    private val stack = ThrowablePlatform.getStackUntilHere()

    // only set for tasks combining several sub tasks
    private var subTasks: Array<Task<*>?>? = null
    /**
     * Non-null exactly for combined tasks, which is what isMultiple tests.
     */
    private var multiTaskPromise: List<Deferred<*>>? = null

    @JvmOverloads
    constructor(cancellationToken: CancellationToken? = null, runnable: suspend Task<T>.(Task<T>) -> T) {
        this.cancellationToken = cancellationToken ?: CancellationToken()
        val deferred = CompletableDeferred<T>()
        // Set before the runnable starts: it may hand this Task on (e.g. as LayoutManager's
        // currentUpdateTask), and cancelled/isComplete read the promise.
        promise = deferred
        // Any throwable from the runnable, cancellation included, completes the deferred
        // exceptionally instead of escaping into the scope.
        scope.async(supervisor) {
            try {
                deferred.complete(runnable(this@Task, this@Task))
            } catch (e: Throwable) {
                e.mergeStacks(stack, "--- TASK BOUNDARY ---")
                deferred.completeExceptionally(e)
            }
        }
        // Must run after promise is set, otherwise it throws InvalidStateException.
        synchronizeCancellationListeners()
    }

    private constructor(tasks: List<Task<*>?>) {
        cancellationToken = CancellationToken()
        promise = null
        subTasks = tasks.toTypedArray()
        multiTaskPromise = tasks.filter { it?.promise != null }.map { it!!.promise!! }.toList()
        // awaitAll fails at the first failing subtask; this then cancels every subtask with that
        // error.
        onError {
            subTasks?.forEach { task -> task?.cancel(it) }
        }
        synchronizeCancellationListeners()
    }

    @JvmOverloads
    constructor(promise: Deferred<T>, cancellationToken: CancellationToken? = null) {
        this.cancellationToken = cancellationToken ?: CancellationToken()
        this.promise = promise
        synchronizeCancellationListeners()
    }

    private val isMultiple: Boolean
        get() = multiTaskPromise != null

    val cancelled: Boolean
        get() {
            // A single deferred counts only if it was cancelled with a CancellationException; any
            // other failure leaves cancelled false. A combined task counts as cancelled as soon as
            // one subtask is.
            return  cancelledInternal ||
                    (!isMultiple && promise!!.let { it.isCancelled && it.isCompleted && it.getCompletionExceptionOrNull() is CancellationException }) ||
                    (isMultiple && subTasks!!.any { it != null && it.cancelled })
        }
    private var cancelledInternal = false
    val isComplete: Boolean
        get() {
            // True after a stored result even if the promises are still running.
            return cancelled || gotResult || if (isMultiple) multiTaskPromise!!.all { it.isCompleted } else promise!!.isCompleted
        }

    private var gotResult = false
    private var _result: T? = null
    private var internalError: Throwable? = null

    @Suppress("UNCHECKED_CAST")
    val result: T
        get() {
            if (!isComplete)
                throw InvalidStateException("You cannot call result if Task did not finish yet. Please use await or onComplete.")
            // An error stored by cancel or waitForResult wins over whatever the promises hold.
            internalError?.let { throw it }
            if (!gotResult) {
                // Before waitForResult ran, the outcome is read from the completed promises.
                val deferreds: List<Deferred<*>> = multiTaskPromise ?: listOf(promise!!)
                // Example: with one promise failed and one holding 5, reading result throws the
                // failure instead of returning a list.
                deferreds.filter { it.isCompleted }.forEach { d -> d.getCompletionExceptionOrNull()?.let { throw it } }
                return (if (isMultiple) deferreds.map { it.getCompleted() } else deferreds[0].getCompleted()) as T
            }
            return _result as T
        }

    @Suppress("UNCHECKED_CAST")
    private suspend fun combinedAwait(): T {
        return if (isMultiple) multiTaskPromise!!.awaitAll() as T else promise!!.await()
    }

    private fun synchronizeCancellationListeners() {
        if (promise == null && multiTaskPromise == null)
            throw InvalidStateException("Promise not Set. Please set promise before resetting CancellationToken")
        // A promise that is already cancelled, such as a wrapped Deferred, pushes its error to the
        // token at once rather than waiting for a listener.
        if (cancelled) {
            internalError = promise?.getCompletionExceptionOrNull() ?: CancellationException("Cancelled")
            cancellationToken.cancel(internalError!!)
        } else {
            // Closes any earlier listener so that only one is registered for this task.
            cancellationTokenListener?.close()
            cancellationTokenListener = cancellationToken.listen {
                cancel(it)
            }
        }
    }

    suspend fun waitForResult() {
        // Concurrent waiters queue on the mutex; the first stores the outcome, and later ones
        // return at the gotResult check.
        mutex.withLock {
            try {
                if (gotResult) return
                _result = combinedAwait()
            } catch (e: Throwable) {
                // Keeps the error that cancel already recorded, for example a TimeoutException,
                // rather than the CancellationException thrown by await.
                if (internalError == null)
                    internalError = e
            } finally {
                cancellationTokenListener?.let {
                    it.close()
                }
                if (!gotResult) {
                    gotResult = true
                    // stops pending timeouts started by cancelAfter
                    cancellationScope.cancel(CancellationException("Got result"))
                }
            }
        }
    }

    @Suppress("UNCHECKED_CAST")
    suspend fun await(): T {
        this.waitForResult()
        return if (internalError != null) {
            throw internalError!!
        } else {
            _result as T
        }
    }

    @JvmOverloads
    fun cancel(throwable: Throwable = CancellationException("Cancelled")) {
        // Does nothing once a result or error exists, so a late timer cannot replace the outcome.
        if (isComplete || cancelled) return
        cancelledInternal = true
        internalError = throwable
        // Example: cancel(TimeoutException) stores the TimeoutException and cancels the deferred
        // with a CancellationException caused by it, because Deferred.cancel takes only
        // CancellationException.
        val e = if (throwable is CancellationException) throwable else CancellationException("Cancelled", throwable)
        e.mergeStacks(stack, "--- TASK BOUNDARY ---")
        if (isMultiple) {
            subTasks!!.forEach {
                it?.cancel(throwable)
            }
        } else {
            promise!!.cancel(e)
        }
        // This task's own token listener then calls cancel again, which returns at once because
        // cancelledInternal is already set.
        cancellationToken.cancel(throwable)
    }

    @JvmOverloads
    fun cancelAfter(ms: Long, throwable: Throwable = TimeoutException("Cancelled")): Task<T> {
        return cancelAfter(TimeSpan(ms.toDouble()), throwable)
    }

    fun cancelAfter(time: TimeSpan, throwable: Throwable = TimeoutException("Cancelled")): Task<T> {
        // The timer is stopped when waitForResult cancels cancellationScope, so it only fires for
        // a task that is still running.
        cancellationScope.launch {
            delay(time.millisecondsLong)
            this@Task.cancel(throwable)
        }
        return this
    }

    fun cancelOn(cancellationToken: CancellationToken?): Task<T> {
        // Makes the link one-way: the outside token cancels this task, and the listener is dropped
        // once this task completes.
        var cancellationListener = cancellationToken?.listen {
            this@Task.cancel(it)
        }
        onComplete {
            cancellationListener?.close()
        }
        return this
    }

    fun cancelOn(task: Task<*>?): Task<T> {
        // Only the other task's token is listened to, so cancelling it this way does not cancel
        // this task in return.
        var cancellationListener = task?.cancellationToken?.listen {
            this@Task.cancel(it)
        }
        onComplete {
            cancellationListener?.close()
        }
        return this
    }

    fun throwIfCancel() {
        cancellationToken.throwIfCancel()
    }

    fun onComplete(taskCallback: BELRIVIODoneCallback<Task<T>>): Task<T> {
        return onComplete {
            taskCallback.onDone(it)
        }
    }

    fun onComplete(taskCallback: TaskCallback<T>): Task<T> {
        return onComplete {
            taskCallback.run(it)
        }
    }

    fun onComplete(completeCallback: (Task<T>) -> Unit): Task<T> {
        // Runs after any outcome; the callback reads result, cancelled or the error itself.
        scope.launch {
            waitForResult()
            if (startedOnMainThread)
                TaskPlatform.runOnMainThread { completeCallback(this@Task) }
            else
                completeCallback(this@Task)
        }
        return this
    }

    fun onSuccess(doneCallback: BELRIVIODoneCallback<T>): Task<T> {
        return onSuccess {
            doneCallback.onDone(it)
        }
    }

    @Suppress("UNCHECKED_CAST")
    fun onSuccess(doneCallback: (T) -> Unit): Task<T> {
        // Called only when no error was stored, and always on the scope's thread, never posted to
        // the main thread.
        scope.launch {
            waitForResult()
            if (internalError == null) {
                doneCallback.invoke(_result as T)
            }

        }
        return this
    }

    fun onError(failCallback: BELRIVIOFailCallback<Throwable>): Task<T> {
        return onError {
            failCallback.onFail(it)
        }
    }

    fun onError(errorCallback: (Throwable) -> Unit): Task<T> {
        // Receives the stored error, which may be a cancellation or timeout throwable passed to
        // cancel.
        scope.launch {
            waitForResult()
            if (internalError != null) {
                errorCallback.invoke(internalError!!)
            }
        }

        return this
    }
}
