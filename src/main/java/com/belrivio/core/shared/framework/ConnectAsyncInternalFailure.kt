/*
 * Turns a deferred into a failure callback, so each call fails it with the given throwable for its
 * awaiters.
 */
package com.belrivio.core.shared.framework

import kotlinx.coroutines.CompletableDeferred

internal class ConnectAsyncInternalFailure(
    private val deferred: CompletableDeferred<*>
) : (Throwable) -> Unit {
    /**
     * Completes [deferred] exceptionally.
     *
     * @param it The throwable.
     */
    override fun invoke(it: Throwable) {
        deferred.completeExceptionally(it)
    }
}
