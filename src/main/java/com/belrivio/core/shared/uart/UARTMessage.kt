/*
 * Holds one outgoing UART payload with its priority and cancellation token, send counters, and a
 * deferred that waiters can await.
 */
package com.belrivio.core.shared.uart

import com.belrivio.core.shared.promise.CancellationToken
import kotlinx.coroutines.CompletableDeferred

class UARTMessage(
    val message: ByteArray,
    val highPriority: Boolean = false,
    val cancellationToken: CancellationToken? = null,
    var amountSent: Int = 0,
    var retries: Int = 0
) {
    val deferred = CompletableDeferred<Unit>()
}
