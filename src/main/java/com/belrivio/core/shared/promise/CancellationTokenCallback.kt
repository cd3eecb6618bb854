/*
 * A single-method cancellation listener. invoke lets a lambda stand in, which is how the lambda
 * overload of CancellationToken.listen registers its listener.
 */
package com.belrivio.core.shared.promise

interface CancellationTokenCallback {
  fun onCancel(cancellationException: Throwable)
  companion object {
    operator fun invoke(callback: (Throwable) -> Unit): CancellationTokenCallback {
      return object : CancellationTokenCallback {
        override fun onCancel(cancellationException: Throwable) = callback(cancellationException)
      }
    }
  }
}
