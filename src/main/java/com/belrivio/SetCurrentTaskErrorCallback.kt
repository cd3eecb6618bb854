/*
 * Adapts a Throwable callback to a React promise by rejecting the promise with that error.
 */
package com.belrivio

import com.facebook.react.bridge.Promise

class SetCurrentTaskErrorCallback(private val promise: Promise): (Throwable)  -> Unit {
    override fun invoke(error: Throwable) {
        promise.reject(error)
    }
}
