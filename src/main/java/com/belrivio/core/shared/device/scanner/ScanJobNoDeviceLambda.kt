/*
 * Tells a job's delegate that scanning found no device, passing the held foundDevice flag along.
 */
package com.belrivio.core.shared.device.scanner

internal class ScanJobNoDeviceLambda(private val foundDevice: Boolean) : (ScanJob) -> Unit {
    override fun invoke(job: ScanJob) {
        job.delegate.onScanningDoesNotFindAnyDevice(job, foundDevice)
    }
}
