/*
 * Per-job callback that tells each job it is applied to that the held device was lost.
 */
package com.belrivio.core.shared.device.scanner

import com.belrivio.core.shared.device.BELRIVIODeviceScannerListener

internal class ScanJobLostLambda(private val device: BELRIVIODeviceScannerListener.SearchScanResult) : (ScanJob) -> Unit {
    override fun invoke(job: ScanJob) {
        job.onDeviceLost(device)
    }
}
