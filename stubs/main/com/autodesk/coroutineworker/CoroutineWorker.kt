// Replacement for com.autodesk:coroutineworker (CoroutineWorker): only the members the code calls, handed on to kotlinx.coroutines.
package com.autodesk.coroutineworker

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlin.coroutines.CoroutineContext

class CoroutineWorker private constructor(private val job: Job) {

    fun cancel() = job.cancel()

    companion object {
        /** Runs [block] on a background thread and returns at once. */
        fun execute(block: suspend CoroutineScope.() -> Unit): CoroutineWorker =
            CoroutineWorker(CoroutineScope(Dispatchers.Default).launch(block = block))

        /** Runs [block] in [jvmContext] and suspends until it returns its result. */
        suspend fun <T> withContext(jvmContext: CoroutineContext, block: suspend CoroutineScope.() -> T): T =
            kotlinx.coroutines.withContext(jvmContext, block)
    }
}
