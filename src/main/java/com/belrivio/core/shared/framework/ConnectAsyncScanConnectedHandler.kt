package com.belrivio.core.shared.framework

import com.belrivio.core.shared.device.BELRIVIODevice
import com.belrivio.core.shared.promise.Task

import kotlin.Unit

internal class ConnectAsyncScanConnectedHandler(
    private val listener: ConnectAsyncScanListener,
    private val device: BELRIVIODevice
) : (Task<Unit>) -> Unit {
    /**
     * Completes the listener's deferred with the device if the connection succeeded, otherwise with the error.
     *
     * @param it the connection task.
     */
    override fun invoke(it: Task<Unit>) {
        try {
            // Called only so that a failed connection rethrows into the catch; the result value is
            // ignored, and the scanned device is delivered instead.
            it.result
            listener.deferred.complete(device)
        } catch (e: Throwable) {
            listener.deferred.completeExceptionally(e)
        }
    }
}
