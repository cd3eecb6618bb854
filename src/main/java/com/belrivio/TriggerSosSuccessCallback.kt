package com.belrivio

import com.facebook.react.bridge.Promise

/**
 * Takes Unit rather than a Task; resolves the promise with true.
 */
class TriggerSosSuccessCallback(private val promise: Promise): (Unit) -> Unit {
    override fun invoke(p1: Unit) {
        promise.resolve(true)
    }
}
