/*
 * Per-job callback for a failed scan start that reports each given result as lost to the job's
 * delegate, then reports the failure.
 */
package com.belrivio.core.shared.device.scanner

import com.belrivio.core.shared.device.BELRIVIODeviceScannerListener

internal class ScanStartFailedNotifier(
    private val results: Collection<BELRIVIODeviceScannerListener.SearchScanResult>,
    private val t: Throwable
) : (ScanJob) -> Unit {
    override fun invoke(job: ScanJob) {
        // With an empty results collection, only the failure is reported.
        for (r in results)
            job.delegate.onDeviceLost(job, r)
        job.delegate.onScanFailed(job, t)
    }
}
