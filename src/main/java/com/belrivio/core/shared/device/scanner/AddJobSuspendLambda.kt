/*
 * Suspending action that adds one scan job to the cache's job set under its lock, then cleans the
 * current list, sends it and refreshes scanning.
 */
package com.belrivio.core.shared.device.scanner

import com.soywiz.klock.milliseconds

internal class AddJobSuspendLambda(
    private val cache: ScannerWithScanJobsAndCache,
    private val scanJob: ScanJob
) {
    suspend operator fun invoke() {
        cache.jobs.withLockAsync { add(scanJob) }
        cache.cleanUpCurrentList()
        cache.sendList(scanJob)
        // High-power jobs pass a zero delay; any other job passes 300 ms.
        cache.refreshScanning((if (scanJob.useHighPower) 0 else 300).milliseconds)
    }
}
