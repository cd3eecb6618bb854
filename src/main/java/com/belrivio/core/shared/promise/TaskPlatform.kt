/*
 * Android threading helpers: detecting the main thread by thread id, posting work to the main
 * looper, and creating coroutine scopes.
 */
package com.belrivio.core.shared.promise

import android.os.Handler
import android.os.Looper
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.newSingleThreadContext

object TaskPlatform {

  private val mainHandler = Handler(Looper.getMainLooper())
  val isMainThread: Boolean get() = Looper.getMainLooper().thread.id == Thread.currentThread().id

  @Suppress("UNUSED")
  fun runOnMainThread(fn: () -> Any?): Unit = run { mainHandler.post { fn() }; }
  fun createCoroutineScope(): CoroutineScope = CoroutineScope(Dispatchers.Default)

  fun createSingleThreadedCoroutineScope(): CoroutineScope {
    val dispatcher = newSingleThreadContext("singleThread")
    val job = Job()
    // The dedicated thread is released only when the scope's job completes, for example after the
    // scope is cancelled.
    job.invokeOnCompletion { dispatcher.close() }
    return CoroutineScope(dispatcher + job)
  }
}
