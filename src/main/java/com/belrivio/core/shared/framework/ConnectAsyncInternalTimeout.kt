package com.belrivio.core.shared.framework

import com.belrivio.core.shared.exception.bluetooth.DeviceScanTimeoutException
import com.belrivio.core.shared.promise.Task

import kotlin.Unit

internal class ConnectAsyncInternalTimeout(
    private val task: Task<*>
) : (Unit) -> Unit {
    /**
     * Cancels the task, if it is not already cancelled.
     *
     * @param it The unit.
     */
    override fun invoke(it: Unit) {
        // Only a task that is not yet cancelled gets the timeout exception, so an earlier
        // cancellation is not cancelled again.
        if (!task.cancelled) task.cancel(DeviceScanTimeoutException("Could not find device in time."))
    }
}
