/*
 * Invoked with a throwable that it ignores, it stops the scan job and then fails the deferred with
 * a CancellationException, ending the device search as cancelled.
 */
package com.belrivio.core.shared.framework

import com.belrivio.core.shared.device.BELRIVIODeviceScanner
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CompletableDeferred

internal class INIMMSTAConnectionManagerSearchForBELRIVIODevicesCancel(
    private val scanJob: BELRIVIODeviceScanner.ScanJob,
    private val deferred: CompletableDeferred<*>
) : (Throwable) -> Unit {
    override fun invoke(it: Throwable) {
        scanJob.stop()
        deferred.completeExceptionally(CancellationException("Cancelled"))
    }
}
