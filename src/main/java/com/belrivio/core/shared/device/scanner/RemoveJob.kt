/*
 * Removes a scan job while holding the jobs lock, then calls refreshScanning.
 */
package com.belrivio.core.shared.device.scanner

internal suspend fun ScannerWithScanJobsAndCache.removeJob(scanJob: ScanJob) {
    jobs.withLockAsync {
        remove(scanJob)
    }
    refreshScanning()
}
