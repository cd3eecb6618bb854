/*
 * Rejects the bridged JS promise with the received error, passing it through unchanged.
 */
package com.belrivio

import com.facebook.react.bridge.Promise

class GetSystemInfoErrorHandler(private val promise: Promise) : (Throwable) -> Unit {
  override fun invoke(error: Throwable) {
    promise.reject(error)
  }
}
