/*
 * Rejects the bridged JS promise with the received error, unchanged.
 */
package com.belrivio

import com.facebook.react.bridge.Promise

class CompatibilityIssuesErrorHandler(private val promise: Promise) : (Throwable) -> Unit {
  override fun invoke(error: Throwable) {
    promise.reject(error)
  }
}
