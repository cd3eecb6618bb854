/*
 * Marks a job as not scanning, then reports the held exception to its delegate.
 */
package com.belrivio.core.shared.device.scanner

internal class ScanFailedNotifier(private val exception: Throwable) : (ScanJob) -> Unit {
    override fun invoke(job: ScanJob) {
        job.isScanning = false
        job.delegate.onScanFailed(job, exception)
    }
}
