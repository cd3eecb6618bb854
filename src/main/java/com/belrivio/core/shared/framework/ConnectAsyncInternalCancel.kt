package com.belrivio.core.shared.framework

import com.belrivio.core.shared.device.BELRIVIODeviceScanner
import com.belrivio.core.shared.promise.Task

import java.util.concurrent.CancellationException

import kotlin.jvm.internal.Ref

import kotlinx.coroutines.CompletableDeferred

internal class ConnectAsyncInternalCancel(
    private val scanJob: Ref.ObjectRef<BELRIVIODeviceScanner.ScanJob?>,
    private val scanCancellationTask: Task<*>?,
    private val deferred: CompletableDeferred<*>
) : (Throwable) -> Unit {
    /**
     * Stops the scan job, cancels the scan cancellation task and fails [deferred] if it is still active.
     *
     * @param it the throwable.
     */
    override fun invoke(it: Throwable) {
        // The job is read through the ref when this runs, so a job stored after construction is
        // still stopped.
        scanJob.element?.stop()
        scanCancellationTask?.cancel()
        // The isActive check leaves a device or error that was already delivered untouched.
        if (deferred.isActive) deferred.completeExceptionally(CancellationException("Cancelled"))
    }
}
