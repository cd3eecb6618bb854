/*
 * Resolves the React promise with true once the task arrives; the task itself is never inspected.
 */
package com.belrivio

import com.facebook.react.bridge.Promise
import com.belrivio.core.shared.promise.Task

class SetCurrentTaskSuccessCallback(private val promise: Promise): (Task<Unit>) -> Unit {
    override fun invoke(task: Task<Unit>) {
        promise.resolve(true)
    }
}
