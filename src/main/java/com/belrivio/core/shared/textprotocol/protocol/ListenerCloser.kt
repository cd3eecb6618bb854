/*
 * Error callback that closes the wrapped listener, whatever Throwable it receives.
 */
package com.belrivio.core.shared.textprotocol.protocol

import com.belrivio.core.shared.promise.CloseableCallback

internal class ListenerCloser(private val listener: CloseableCallback) : (Throwable) -> Unit {
    override fun invoke(e: Throwable) {
        this.listener.close()
    }
}
