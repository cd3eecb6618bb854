/*
 * Hands the scan result inside the held info to a job's onDeviceScanned.
 */
package com.belrivio.core.shared.device.scanner

internal class ScanJobScannedLambda(private val result: ScanResultInfo) : (ScanJob) -> Unit {
    override fun invoke(job: ScanJob) {
        job.onDeviceScanned(result.scanResult)
    }
}
