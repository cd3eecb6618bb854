package com.belrivio.core.shared.device.scanner

import com.belrivio.core.shared.device.BELRIVIODeviceScanner

internal class ScanJobNoDeviceLambda(private val foundDevice: Boolean) : (ScanJob) -> Unit {
    override fun invoke(job: ScanJob) {
        // The cast throws ClassCastException unless the job is a BELRIVIODeviceScanner.ScanJob.
        job.delegate.onScanningDoesNotFindAnyDevice(job as BELRIVIODeviceScanner.ScanJob, foundDevice)
    }
}
