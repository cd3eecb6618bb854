/*
 * Resolves the React promise with true; the Unit result carries no data.
 */
package com.belrivio

import com.facebook.react.bridge.Promise

class TriggerSosSuccessCallback(private val promise: Promise): (Unit) -> Unit {
    override fun invoke(result: Unit) {
        promise.resolve(true)
    }
}
