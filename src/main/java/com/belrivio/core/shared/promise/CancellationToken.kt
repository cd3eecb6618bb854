/*
 * Records a one-way cancellation: the first exception given to cancel is stored, and a non-null
 * stored value marks the token cancelled. Each listener registered through listen is notified by
 * cancel, and any exception it throws goes to handle. Each registration returns a closer that
 * unregisters its listener.
 */
package com.belrivio.core.shared.promise

import com.belrivio.core.shared.data.nimAtomic
import com.belrivio.core.shared.exception.info.handle
import java.util.concurrent.CancellationException

class CancellationToken {
  private val cancellationException = nimAtomic<Throwable?>(null)
  val isCancellationRequested
    get() = cancellationException.value != null

  fun throwIfCancel() {
    if (isCancellationRequested)
      throw cancellationException.value!!
  }

  /**
   * A call after cancellation does nothing, so throwIfCancel keeps throwing the exception from the
   * first cancel.
   */
  fun cancel(cancellationException: Throwable = CancellationException("Cancelled")) {
    if (!isCancellationRequested) {
      this.cancellationException.compareAndSet(null, cancellationException)
      // Notify a snapshot so listeners may be removed while iterating
      this.listeners.toList().forEach {
        try {
          it.onCancel(cancellationException)
        } catch (e: Throwable) {
          handle(e)
        }
      }
    }
  }

  fun cancel() {
    this.cancel(CancellationException("Cancelled"))
  }

  private val listeners = mutableListOf<CancellationTokenCallback>()
  fun listen(listener: CancellationTokenCallback): CloseableCallback {
    // On a token that is already cancelled, the listener is called at once and is still added.
    if (isCancellationRequested)
      listener.onCancel(cancellationException.value!!)

    listeners.add(listener)
    return object : CloseableCallback {
      override fun close() {
        listeners.remove(listener)
      }
    }
  }

  fun listen(listener: (Throwable) -> Unit): CloseableCallback {
    return this.listen(CancellationTokenCallback { listener(it) })
  }
}
